/*
 * Writes ISO 9660 images through the registry's ISO output and checks them by parsing the raw
 * bytes. readIso steps through the volume descriptors from sector 16 until the terminator, takes
 * the volume id and publisher from the primary descriptor, and walks the Joliet directory tree
 * from the supplementary one. walk reads each directory extent, recurses into subdirectories and
 * loads every file's data into a map keyed by path. Other tests check a volume name without a
 * publisher and that oversized entries and escaping names are refused.
 */
package arc.archive.iso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;
import arc.archive.ArchiveUtil;
import arc.parameter.ParameterValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ISO 9660 images, checked by reading the volume descriptors and the Joliet directory tree.
 */
class ISOImageTest {

	private static final String ISO = "application/x-iso9660-image";

	@TempDir
	File tmp;

	/**
	 * Reads length bytes from logical block lba of 2048 bytes; block 16 starts at byte 32768.
	 */
	private static byte[] sector(RandomAccessFile f, long lba, int length) throws Exception {
		byte[] b = new byte[length];
		f.seek(lba * 2048);
		f.readFully(b);
		return b;
	}

	/**
	 * Reads the little-endian copy of a field that ISO 9660 stores in both byte orders.
	 */
	private static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/**
	 * Joliet names are UCS-2 big-endian and primary fields ASCII; trim drops the space padding of
	 * fixed-width fields.
	 */
	private static String text(byte[] b, int off, int len, boolean ucs2) {
		return new String(b, off, len, ucs2 ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII).trim();
	}

	// files below the directory record, by path (Joliet names, ";1" version dropped)
	private static void walk(RandomAccessFile f, byte[] rec, int off, String path, Map<String, String> files) throws Exception {
		// A directory record holds its extent's block at offset 2 and its data length at offset
		// 10.
		byte[] dir = sector(f, le32(rec, off + 2), le32(rec, off + 10));
		for (int i = 0; i < dir.length;) {
			int len = dir[i] & 0xff;
			// Records never cross a block, so a zero length byte means padding to the block's end;
			// from i = 2100 the jump goes to (2100 / 2048 + 1) * 2048 = 4096.
			if (len == 0) {
				i = (i / 2048 + 1) * 2048;
				continue;
			}
			// The name length is at offset 32; the entries for the directory itself and its parent
			// have a one-byte name of 0 or 1 and are skipped.
			int nl = dir[i + 32] & 0xff;
			if (nl > 1 || dir[i + 33] > 1) {
				String name = text(dir, i + 33, nl, true).replaceAll(";1$", "");
				// Bit 2 of the flags byte at offset 25 marks a directory.
				if ((dir[i + 25] & 2) != 0)
					walk(f, dir, i, path + name + "/", files);
				else
					files.put(path + name, new String(sector(f, le32(dir, i + 2), le32(dir, i + 10)), StandardCharsets.UTF_8));
			}
			i += len;
		}
	}

	/** volume id, publisher, Joliet volume id and the Joliet files of the image */
	private static Object[] readIso(File iso) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(iso, "r")) {
			String vol = null, pub = null, jvol = null;
			Map<String, String> files = new TreeMap<String, String>();
			// Volume descriptors start at block 16; each carries "CD001" at bytes 1 to 5, and type
			// 255 ends the set.
			for (int s = 16; ; s++) {
				byte[] vd = sector(f, s, 2048);
				assertEquals("CD001", new String(vd, 1, 5, StandardCharsets.US_ASCII));
				if (vd[0] == (byte) 255)
					break;
				// Type 1 is the primary descriptor: volume id at 40 (32 bytes) and publisher at
				// 318 (128 bytes).
				if (vd[0] == 1) {
					vol = text(vd, 40, 32, false);
					pub = text(vd, 318, 128, false);
				} else if (vd[0] == 2 && vd[88] == '%' && vd[89] == '/') {
					jvol = text(vd, 40, 32, true);
					walk(f, vd, 156, "", files);
				}
			}
			return new Object[] { vol, pub, jvol, files };
		}
	}

	/**
	 * Builds a ParameterSet from alternating name and value arguments.
	 */
	private static arc.parameter.ParameterSet params(String... nv) {
		arc.parameter.ParameterSet ps = new arc.parameter.ParameterSet();
		for (int i = 0; i < nv.length; i += 2)
			ps.put(nv[i], nv[i + 1]);
		return ps;
	}

	@Test
	void writeImageOfDirectory() throws Throwable {
		File src = new File(tmp, "src");
		new File(src, "docs/more").mkdirs();
		Files.writeString(new File(src, "readme.txt").toPath(), "top level");
		Files.writeString(new File(src, "docs/A long file name.text").toPath(), "long name");
		Files.writeString(new File(src, "docs/more/c.txt").toPath(), "deep");

		// Both image types must carry the same volume fields and files.
		for (String type : new String[] { "cd", "dvd-single" }) {
			File iso = ArchiveUtil.createArchiveForFile(src, ISO, 0,
					Arrays.asList(new ParameterValue("iso-type", type), new ParameterValue("volume-name", "TESTVOL"),
							new ParameterValue("publisher", "TESTPUB"), new ParameterValue("enable-joliet", "true"),
							new ParameterValue("enable-rockridge", "true")));
			Object[] r = readIso(iso);
			iso.delete();
			assertEquals("TESTVOL", r[0]);
			assertEquals("TESTPUB", r[1]);
			assertEquals("TESTVOL", r[2]);
			// Joliet keeps the long mixed-case name with spaces, which the walk reads with its
			// version suffix removed.
			assertEquals("{docs/A long file name.text=long name, docs/more/c.txt=deep, readme.txt=top level}", r[3].toString());
		}
	}

	@Test
	void volumeNameWithoutPublisher() throws Throwable {
		File iso = new File(tmp, "v.iso");
		ArchiveOutput ao = ArchiveRegistry.createOutput(iso, ISO, 0, params("iso-type", "cd", "volume-name", "ONLYVOL"));
		ao.add(null, "x.txt", new java.io.ByteArrayInputStream(new byte[] { 'x' }), 1);
		ao.close();
		Object[] r = readIso(iso);
		assertEquals("ONLYVOL", r[0]);
		assertEquals("{x.txt=x}", r[3].toString());
	}

	@Test
	void sizeLimitsAndEscapingNames() throws Throwable {
		long size = 5000000000L;
		// Only begin is called for the oversized entry, so no data is ever written.
		ArchiveOutput single = ArchiveRegistry.createOutput(new ByteArrayOutputStream(), ISO, 0, params("iso-type", "dvd-single"));
		// 5000000000 bytes is refused by dvd-single.
		assertThrows(Exception.class, () -> single.begin(null, "big", size));
		// A name escaping the image root is refused too.
		assertThrows(Exception.class, () -> single.begin(null, "../out.txt", 1));
		single.close();

		ArchiveOutput dbl = ArchiveRegistry.createOutput(new ByteArrayOutputStream(), ISO, 0, params("iso-type", "dvd-double"));
		// dvd-double accepts the 5000000000-byte entry, and end() is called without writing any
		// data.
		dbl.begin(null, "big", size);
		dbl.end();
		// A further 4000000000 bytes brings the total to 9000000000, which dvd-double refuses.
		assertThrows(Exception.class, () -> dbl.begin(null, "big2", 4000000000L));
		dbl.close();
	}
}
