/*
 * Copies random files through Striper into one file per object and rebuilds each source from those
 * files with readBack, which applies the stripe layout on its own, apart from Striper. Parts of
 * csize bytes go round-robin over n objects, and each object holds at most mos / csize parts. Once
 * a set of n objects is full, the next parts start a new set of objects, and object ids in file
 * names start at 1. FileObjects writes at explicit offsets and can sleep before each write, so an
 * abort can land while a copy is still running.
 */
package arc.io.striping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import arc.io.chunking.ChunkingOutput;
import arc.streams.LongFileInputStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Striper.copy from a file into objects, one file per object, read back through the stripe layout.
 */
class StriperTest {

	@TempDir
	File tmp;

	/**
	 * Writes each object to its own file, "obj-ID", optionally slowly.
	 */
	static class FileObjects implements ChunkingOutput {
		private final File _dir;
		/**
		 * Milliseconds slept before every write.
		 */
		private final long _delay;

		FileObjects(File dir, long delay) {
			_dir = dir;
			_delay = delay;
		}

		public void begin(long id) {
		}

		public void write(long id, long offset, ByteBuffer bb) throws Throwable {
			Thread.sleep(_delay);
			try (RandomAccessFile f = new RandomAccessFile(new File(_dir, "obj-" + id), "rw")) {
				f.getChannel().write(bb, offset);
			}
		}

		public void end(long id) {
		}
	}

	private File source(int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File f = new File(tmp, "src" + size);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * Reads the file back from the objects, with the arithmetic of TestStripeReader.
	 */
	private byte[] readBack(File dir, long size, int csize, long mos, int n) throws Exception {
		// A set is n objects each holding partsPerObject parts, so setSize is the number of file
		// bytes one set covers.
		int partsPerObject = (int) (mos / csize);
		long setSize = (long) partsPerObject * n * csize;
		byte[] b = new byte[(int) size];
		for (long off = 0; off < size; off += csize) {
			int part = (int) (off / csize);
			int set = (int) (off / setSize);
			int row = part / n;
			// With csize 10, mos 20 and n 3 there are 2 parts per object and 60-byte sets. Offset
			// 70 is part 7 in set 1, row 2, so id = 7 - 6 + 3 = 4 and ooff = 20 - 20 = 0, which is
			// the start of obj-5.
			int id = part - row * n + n * set;
			// Rows count from the start of the file, so the rows of earlier sets are subtracted to
			// get the offset inside the object.
			long ooff = (long) row * csize - (long) set * partsPerObject * csize;
			try (RandomAccessFile f = new RandomAccessFile(new File(dir, "obj-" + (id + 1)), "r")) {
				f.seek(ooff);
				// The last part may be short, hence the min against the bytes left.
				f.readFully(b, (int) off, (int) Math.min(csize, size - off));
			}
		}
		return b;
	}

	@Test
	void copyIntoStripesAndReadBack() throws Throwable {
		File src = source(130);
		File out = new File(tmp, "out");
		out.mkdir();
		// Objects of at most 2 parts of 10 bytes, in sets of 3 objects.
		Striper s = new Striper("striper-test", 10, 20, 3);
		try (LongFileInputStream in = new LongFileInputStream(src)) {
			// 130 bytes make 13 parts, and each 60-byte set holds 6, so sets 0 and 1 fill 6
			// objects and part 12 opens a seventh.
			assertEquals(7, s.copy(in, new FileObjects(out, 0)));
		}
		assertArrayEquals(Files.readAllBytes(src.toPath()), readBack(out, 130, 10, 20, 3));
	}

	@Test
	void unlimitedObjectSizeSpreadsOverTheSet() throws Throwable {
		File src = source(95);
		File out = new File(tmp, "out");
		out.mkdir();
		Striper s = new Striper("striper-test-unlimited", 10, Long.MAX_VALUE, 5);
		try (LongFileInputStream in = new LongFileInputStream(src)) {
			// Without a size cap, the 95 bytes still make only 5 objects, one per stripe slot.
			assertEquals(5, s.copy(in, new FileObjects(out, 0)));
		}
		// 95/5 = 19, rounded up past the next chunk boundary: objects of 2 parts.
		assertEquals(20, new File(out, "obj-1").length());
		assertEquals(15, new File(out, "obj-5").length());
		// readBack with mos 20 follows the two-part objects derived in the comment above.
		assertArrayEquals(Files.readAllBytes(src.toPath()), readBack(out, 95, 10, 20, 5));
	}

	@Test
	void copyAfterAnAbortWaitsForAllStripes() throws Throwable {
		File src = source(200);
		File first = new File(tmp, "first");
		first.mkdir();
		// 200 bytes, 10-byte parts, 4 parts per object and 5 objects make one full set of 20
		// parts.
		Striper s = new Striper("striper-test-abort", 10, 40, 5);
		Throwable[] err = new Throwable[1];
		Thread t = new Thread(() -> {
			try (LongFileInputStream in = new LongFileInputStream(src)) {
				// 100 ms per write keeps this copy running well past the 50 ms sleep below.
				s.copy(in, new FileObjects(first, 100));
			} catch (Throwable e) {
				err[0] = e;
			}
		});
		t.start();
		Thread.sleep(50);
		// Stripes still queued are aborted, and each must count as done only once.
		s.abort();
		t.join();
		// Pauses after the aborted copy returns, before the same Striper is used again.
		Thread.sleep(500);

		File second = new File(tmp, "second");
		second.mkdir();
		try (LongFileInputStream in = new LongFileInputStream(src)) {
			// The aborted Striper must still complete a new copy and write every byte, which the
			// read-back checks.
			s.copy(in, new FileObjects(second, 20));
		}
		assertArrayEquals(Files.readAllBytes(src.toPath()), readBack(second, 200, 10, 40, 5));
	}
}
