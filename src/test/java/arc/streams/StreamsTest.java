/*
 * Checks the stream library through small in-memory inputs or files under a per-test temporary
 * directory. Readers that limit, slice, window, combine, buffer or skip bytes are driven through
 * read, skip and seek, and their positions and remaining counts are asserted after each step.
 * Writers are checked by reading their output back with the matching reader, as for chunked
 * framing, compression, alternating log files and asynchronous writes, while checksums computed
 * along the way are compared with checksums of the finished file. Two helpers drain a stream with
 * a chosen buffer size and wrap an ASCII string as a seekable byte stream.
 */
package arc.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.io.RingBuffer;
import arc.io.instrumentation.SingleThreadedIoInstrumentation;
import arc.streams.log.LogFileInputStream;
import arc.streams.log.LogFileOutputStream;
import arc.utils.CheckSum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stream copies and the stream wrappers.
 */
class StreamsTest {

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	File tmp;

	/**
	 * Reading in chunks of the given size exercises the multi-byte read path; small sizes force
	 * many calls that cross internal boundaries.
	 */
	private static byte[] readAll(InputStream in, int bufferSize) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[bufferSize];
		for (int n; (n = in.read(b, 0, b.length)) != -1;) {
			bo.write(b, 0, n);
		}
		return bo.toByteArray();
	}

	private static LongByteInputStream bytes(String s) {
		// US-ASCII gives one byte per character, so stream positions equal string indices.
		return new LongByteInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void copyStreamToFileAndToStreamWithChecksum() throws Throwable {
		// The fixed seed makes the data repeatable, and the stream keeps a checksum of the bytes
		// it produced.
		RandomDataInputStream in = new RandomDataInputStream(100000, new Random(7));
		File f = new File(tmp, "copy.dat");
		SingleThreadedIoInstrumentation ioi = new SingleThreadedIoInstrumentation();
		// Forced asynchronously every 16 KB, then synchronised at the end.
		StreamCopy.copy(in, f, 100000, null, StreamCopy.ForceToStorage.DATA, ioi, 16384L);
		assertEquals(100000, f.length());
		// The instrumentation counts force-to-storage calls made during the copy.
		assertTrue(ioi.numberOfForceToStorage() >= 1);
		// The checksum of what was generated must equal the checksum of the written file.
		assertEquals(in.checkSum().longValue(), CheckSum.compute(f));

		// The checksum accumulates as bytes pass through during the copy, which returns the number
		// of bytes copied.
		CsumInputStream cin = new CsumInputStream(new LongFileInputStream(f));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		assertEquals(100000, StreamCopy.copy(cin, bo));
		assertEquals(CheckSum.compute(f), cin.csum());
		assertArrayEquals(Files.readAllBytes(f.toPath()), bo.toByteArray());
	}

	@Test
	void randomDataCoversAllByteValuesAndChecksumsSingleReads() throws Throwable {
		RandomDataInputStream in = new RandomDataInputStream(20000, new Random(3));
		CheckSum cs = new CheckSum();
		int max = 0;
		for (int b; (b = in.read()) != -1;) {
			cs.update(b);
			max = Math.max(max, b);
		}
		// A maximum of 255 shows read returns unsigned values; a byte 0xFF returned as -1 would
		// have ended the loop early.
		assertEquals(255, max);
		// The single-byte read path must update the stream's checksum exactly as the bulk path
		// does.
		assertEquals(cs.getValue(), in.checkSum().longValue());
	}

	@Test
	void sizedStream() throws Exception {
		LongByteInputStream under = bytes("0123456789");
		SizedInputStream s = new SizedInputStream(under, 6);
		// Keeps the underlying stream open and usable after the limit is reached.
		s.setPropagateClose(false);
		assertEquals('0', s.read());
		// After '0', five bytes remain; with a buffer of 3 they come back as 3 and then 2, and the
		// next read gives -1.
		assertArrayEquals("12345".getBytes(), readAll(s, 3));
		assertEquals(0, s.remaining());
		// The underlying stream sits exactly at byte 6, so the sized stream read nothing beyond
		// its limit.
		assertEquals('6', under.read());

		s = new SizedInputStream(bytes("0123"), 3);
		s.discard();
		assertEquals(-1, s.read());
		// The declared size of 5 exceeds the 2 bytes present, and the shortfall raises
		// EOFException instead of ending quietly.
		assertThrows(EOFException.class, () -> readAll(new SizedInputStream(bytes("01"), 5), 8));
	}

	@Test
	void sliceSkipsToItsEnd() throws Exception {
		// Offset 2 and length 5 cover "23456".
		SliceInputStream s = new SliceInputStream(bytes("0123456789"), 2, 5);
		assertEquals('2', s.read());
		// After '2', only 4 bytes remain, so the skip is clamped at the slice end and position 5
		// counts from the slice start.
		assertEquals(4, s.skip(100));
		assertEquals(5, s.position());
		assertEquals(-1, s.read());
		// Seeking is relative to the slice, so position 1 is '3'.
		s.seek(1);
		assertEquals("3456", new String(readAll(s, 2)));
	}

	@Test
	void windowedByteStreamPositionsAreRelative() throws Exception {
		// Offset 3 and length 5 cover "34567"; seek(2) lands on '5', after which position is 3 and
		// "67" remains.
		LongByteInputStream s = new LongByteInputStream("0123456789".getBytes(), 3, 5);
		assertEquals(0, s.position());
		assertEquals(2, s.seek(2));
		assertEquals('5', s.read());
		assertEquals(3, s.position());
		assertEquals(2, s.remaining());
	}

	@Test
	void compositeReadsAndSeeksAcrossPartsWithAnEmptyPart() throws Exception {
		// Empty parts at the front and in the middle add nothing to the length of 3 + 4 = 7.
		List<LongInputStream> parts = new ArrayList<>(Arrays.asList(bytes(""), bytes("abc"), bytes(""), bytes("defg")));
		CompositeLongInputStream c = new CompositeLongInputStream(parts);
		assertEquals(7, c.length());
		assertEquals("abcdefg", new String(readAll(c, 2)));
		// Position 4 lies in the second non-empty part at its index 1, which is 'e'; seeking back
		// to 1 returns to the first part.
		assertEquals(4, c.seek(4));
		assertEquals('e', c.read());
		c.seek(1);
		assertEquals("bcdefg", new String(readAll(c, 100)));
		assertEquals(7, c.position());
	}

	@Test
	void compositeReadToItsEndClosesItsParts() throws Exception {
		int[] closed = new int[1];
		List<LongInputStream> parts = new ArrayList<>();
		for (String s : new String[] { "abc", "de" }) {
			// The override counts close calls across both parts.
			parts.add(new LongByteInputStream(s.getBytes(StandardCharsets.US_ASCII)) {
				@Override
				public void close() throws IOException {
					closed[0]++;
				}
			});
		}
		CompositeLongInputStream c = new CompositeLongInputStream(parts);
		assertEquals("abcde", new String(readAll(c, 10)));
		c.close();
		assertEquals(2, closed[0]);
	}

	@Test
	void chunkedWithZeroLengthChunk() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ChunkedOutputStream out = new ChunkedOutputStream(bo);
		out.write("abc".getBytes());
		// A zero-length chunk in mid-stream does not end the data: 'd' written after it is still
		// read back, through both the bulk and the single-byte read path.
		out.writeZeroLength();
		out.write('d');
		out.writeZeroLength();
		out.close();
		assertEquals("abcd", new String(readAll(new ChunkedInputStream(new ByteArrayInputStream(bo.toByteArray())), 10)));
		ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(bo.toByteArray()));
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) sb.append((char) c);
		assertEquals("abcd", sb.toString());
	}

	@Test
	void compressThenDecompress() throws Exception {
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		// The first half is one repeated byte and the rest random, so the compressed form has to
		// be smaller.
		Arrays.fill(data, 0, 50000, (byte) 'a');
		// Buffer sizes from 1 to 65536 vary how the compressor's output is pulled.
		for (int bs : new int[] { 1, 100, 65536 }) {
			byte[] compressed = readAll(new CompressInputStream(new ByteArrayInputStream(data)), bs);
			assertTrue(compressed.length < data.length);
			assertArrayEquals(data, readAll(new DecompressInputStream(new ByteArrayInputStream(compressed)), 4096));
		}
		byte[] small = "tiny".getBytes();
		// A tiny input must round-trip; no size reduction is asserted for it.
		byte[] compressed = readAll(new CompressInputStream(new ByteArrayInputStream(small)), 8192);
		assertArrayEquals(small, readAll(new DecompressInputStream(new ByteArrayInputStream(compressed)), 10));
	}

	@Test
	void csvRows() throws Throwable {
		// Covers a quoted comma, doubled quotes inside a quoted field, an empty field and a quoted
		// field spanning two lines.
		String csv = "name,qty,note\n\"Smith, J\",3,\"said \"\"hi\"\"\"\nx,,\"two\nlines\"\n";
		CSVInputStream in = new CSVInputStream(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("name", "qty", "note"), in.nextLine());
		assertEquals(Arrays.asList("Smith, J", "3", "said \"hi\""), in.nextLine());
		// An empty field reads as null, not an empty string.
		assertEquals(Arrays.asList("x", null, "two\nlines"), in.nextLine());
		assertNull(in.nextLine());
	}

	@Test
	void dataInterchangeSkipCountsWhatWasSkipped() throws Exception {
		DataInterchangeInputStream in = new DataInterchangeInputStream(new ByteArrayInputStream(new byte[] { 0, 1, 0, 0, 0, 2 }));
		in.setToLittleEndian();
		// Little-endian order puts byte 0 low and byte 1 high: 1 × 256 + 0 = 256.
		assertEquals(256, in.readShort());
		// Only 4 bytes remain, so skipping 10 gives 4, and the stream position is 2 + 4 = 6.
		assertEquals(4, in.skipBytes(10));
		assertEquals(6, in.streamPosition());
	}

	@Test
	void logFilesAlternate() throws Throwable {
		File a = new File(tmp, "log.a");
		File b = new File(tmp, "log.b");
		LogFileOutputStream out = new LogFileOutputStream(a, b, 10);
		for (int i = 1; i <= 5; i++) {
			out.write(("line-" + i + "\n").getBytes());
			out.flush();
		}
		out.close();
		// Each file is switched once it holds 10 bytes or more; the switch truncates the other one.
		assertEquals("line-5\n", new String(Files.readAllBytes(a.toPath())));
		assertEquals("line-3\nline-4\n", new String(Files.readAllBytes(b.toPath())));
		// Making b older orders it before a, giving 14 + 7 = 21 bytes in writing order.
		b.setLastModified(a.lastModified() - 1000);
		LogFileInputStream in = new LogFileInputStream(a, b);
		assertEquals(21, in.length());
		// Reading in pieces of 5 crosses from b into a mid-read.
		assertEquals("line-3\nline-4\nline-5\n", new String(readAll(in, 5)));
		in.close();
	}

	@Test
	void asynchronousOutputCopiesTheCallersBuffer() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		ByteArrayOutputStream bo = new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				try {
					// Holds the sink's write until the caller has changed its buffer; if the
					// stream kept a reference instead of a copy, "xbc" would be written.
					go.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				super.write(b, off, len);
			}
		};
		AsynchronousOutputStream out = new AsynchronousOutputStream(bo);
		byte[] b = "abc".getBytes();
		out.write(b, 0, 3);
		// The stream contract lets the caller reuse its buffer once write returns.
		b[0] = 'x';
		go.countDown();
		// The assertion right after close expects close to have finished the pending write.
		out.close();
		assertEquals("abc", bo.toString());
	}

	@Test
	void bufferedStreamSeeksPastADrainedBuffer() throws Exception {
		LongBufferedInputStream in = new LongBufferedInputStream(bytes("0123456789"), 4);
		// Four reads drain the 4-byte buffer exactly, so the seek to 6 has to move the underlying
		// stream.
		for (int i = 0; i < 4; i++) in.read();
		assertEquals(6, in.seek(6));
		assertEquals('6', in.read());
	}

	@Test
	void fileOutputSeeksBackBeforeWriting() throws Exception {
		File f = new File(tmp, "seek.dat");
		LongFileOutputStream out = new LongFileOutputStream(f);
		out.write("abcdef".getBytes());
		// Seeking back overwrites 'b' in place; the later bytes stay and the position moves to 2
		// after one byte.
		out.seekTo(1);
		out.write('X');
		assertEquals(2, out.position());
		out.close();
		assertEquals("aXcdef", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	void unsizedStreamSeeksForwardOnly() throws Exception {
		UnsizedInputStream in = new UnsizedInputStream(new ByteArrayInputStream("abcdef".getBytes()));
		// -1 means the length is unknown.
		assertEquals(-1, in.length());
		assertEquals(2, in.seek(2));
		assertEquals('c', in.read());
		// Only forward seeks are allowed; going back from 3 to 1 throws.
		assertThrows(IOException.class, () -> in.seek(1));
		// The stream ends short of the position asked for.
		assertEquals(6, in.seek(10));
	}

	@Test
	void unicodeReaderFollowsTheByteOrderMark() throws Exception {
		String text = "<a>é</a>";
		// Both encodings start with a byte-order mark; the ISO-8859-1 bytes have none and store é
		// as one byte.
		byte[] utf16 = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE);
		byte[] utf8 = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8);
		byte[] plain = text.getBytes(StandardCharsets.ISO_8859_1);
		// Without a mark, the default encoding applies.
		for (byte[] in : new byte[][] { utf16, utf8, plain }) {
			UnicodeReader r = new UnicodeReader(new ByteArrayInputStream(in), "ISO-8859-1");
			char[] c = new char[64];
			int n = r.read(c, 0, c.length);
			// The mark is consumed and does not appear in the decoded text.
			assertEquals(text, new String(c, 0, n));
			r.close();
		}
	}

	@Test
	void ringBufferFullAfterWrappingKeepsItsData() throws Exception {
		// Capacity of 8 bytes; the first write fills it and the read of 3 leaves "defgh" unread.
		RingBuffer rb = new RingBuffer(8);
		rb.write("abcdefgh".getBytes(), 0, 8);
		assertEquals(3, rb.read(new byte[3]));
		// The write wraps to the front and stops one byte short of the unread data.
		byte[] more = "ijkl".getBytes();
		assertEquals(2, rb.write(more, 0, 4));
		// The remaining "kl" is refused, and free reports 0 with 7 bytes held.
		assertEquals(0, rb.write(more, 2, 2));
		assertEquals(0, rb.free());
		byte[] b = new byte[7];
		assertEquals(7, new RingBufferInputStream(rb).read(b));
		// The five unread bytes come first, then the two wrapped ones; 'k' and 'l' were never
		// stored.
		assertEquals("defghij", new String(b));
	}
}
