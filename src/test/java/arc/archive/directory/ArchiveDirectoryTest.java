/*
 * Builds a tar with a one-byte file and a 5000-byte file two directories down, and loads it into
 * an ArchiveDirectory through an ArchiveInputRef whose open() reopens the tar on demand. The test
 * walks member lookups down to the leaf, checks its size, and reads 100-byte windows at offsets
 * that first move forward and then back, comparing each with the source bytes.
 */
package arc.archive.directory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.archive.ArchiveInput;
import arc.archive.ArchiveInputRef;
import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A directory tree over an archive, with reads at random offsets in an entry.
 */
class ArchiveDirectoryTest {

	@TempDir
	File tmp;

	@Test
	void directoryOverArchiveWithRandomOffsetReads() throws Throwable {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		final File tar = new File(tmp, "d.tar");
		ArchiveOutput ao = ArchiveRegistry.createOutput(tar, "application/x-tar", 0, null);
		ao.add(null, "top.txt", new ByteArrayInputStream(new byte[] { 1 }), 1);
		ao.add(null, "a/b/data.bin", new ByteArrayInputStream(data), data.length);
		ao.close();

		ArchiveInputRef ref = new ArchiveInputRef() {
			protected ArchiveInput open() throws Throwable {
				return ArchiveRegistry.createInput(tar);
			}
		};
		ArchiveDirectory dir = new ArchiveDirectory();
		dir.load(ref);
		// The root holds top.txt and the directory a.
		assertEquals(2, dir.root().numberOfMembers());
		// The lookup with false matches "A" to the directory "a", while "b" and "data.bin" are
		// given in their exact case.
		ArchiveCollectionEntry b = (ArchiveCollectionEntry) ((ArchiveCollectionEntry) dir.root().member("A", false)).member("b", true);
		assertTrue(b.isDirectory());
		ArchiveLeafEntry leaf = (ArchiveLeafEntry) b.member("data.bin", true);
		assertEquals(data.length, leaf.size());

		ArchiveLeafEntryData ld = leaf.open();
		byte[] buf = new byte[100];
		// forward from 0 to 1000, then from 1100 to 3000, then back to 10
		for (long off : new long[] { 1000, 3000, 10 }) {
			// read returns the number of bytes copied, the full 100 at each offset because every
			// window lies inside the 5000 bytes.
			assertEquals(100, ld.read(off, buf, 0, 100));
			assertArrayEquals(Arrays.copyOfRange(data, (int) off, (int) off + 100), buf, "offset " + off);
		}
		ld.close();
		ref.close();
	}
}
