/*
 * Copies a 2500-byte random file through Chunker into per-chunk files and checks that
 * concatenating them in id order rebuilds the source. The anonymous ChunkingInput reads the source
 * at any offset. FileChunks receives begin, positional writes and end for each chunk id, and the
 * test relies on ids running from 0 upward.
 */
package arc.io.chunking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Chunker.copy from a file-backed ChunkingInput into a ChunkingOutput writing one file per chunk.
 */
class ChunkerTest {

	@TempDir
	File tmp;

	/**
	 * Writes each chunk to its own file, "chunk-ID".
	 */
	static class FileChunks implements ChunkingOutput {
		/**
		 * Directory holding one file per chunk id.
		 */
		private final File _dir;

		FileChunks(File dir) {
			_dir = dir;
		}

		public void begin(long chunkId) throws Throwable {
			// Creating the file at begin gives each chunk a file before its first write.
			new File(_dir, "chunk-" + chunkId).createNewFile();
		}

		public void write(long chunkId, long offset, ByteBuffer bb) throws Throwable {
			// The file is reopened for each write, and the channel write lands at the offset
			// inside the chunk, so each buffer-sized piece goes to its own place.
			try (RandomAccessFile f = new RandomAccessFile(new File(_dir, "chunk-" + chunkId), "rw")) {
				f.getChannel().write(bb, offset);
			}
		}

		public void end(long chunkId) {
		}
	}

	@Test
	void copyIntoChunksAndReadBack() throws Throwable {
		byte[] data = new byte[2500];
		new Random(5).nextBytes(data);
		File src = new File(tmp, "src");
		Files.write(src.toPath(), data);
		File out = new File(tmp, "out");
		out.mkdir();

		ChunkingInput in = new ChunkingInput() {
			public long length() {
				return src.length();
			}

			public void read(long offset, ByteBuffer bb) throws Throwable {
				try (RandomAccessFile f = new RandomAccessFile(src, "r")) {
					// A single channel read may fill only part of bb, so the loop continues until
					// bb is full or read returns 0, or -1 at end of file.
					for (int r; bb.hasRemaining() && (r = f.getChannel().read(bb, offset)) > 0;) {
						offset += r;
					}
				}
			}
		};
		// 2500 bytes in chunks of 1000, copied through a 300-byte buffer.
		long n = new Chunker("chunker-test", 1000).copy(in, new FileChunks(out), 300);
		// 2500 / 1000, rounded up, gives 3 chunks.
		assertEquals(3, n);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 0; i < n; i++) {
			all.write(Files.readAllBytes(new File(out, "chunk-" + i).toPath()));
		}
		assertArrayEquals(data, all.toByteArray());
		// The last chunk holds the 500 bytes left after two full ones.
		assertEquals(500, new File(out, "chunk-2").length());
	}
}
