/*
 * Tests tar names longer than the 100-byte ustar name field: TarOutputStream writes them by
 * splitting at a '/' into the prefix and name fields or, when no split fits, as PAX records, and
 * TarInputStream must read both back. Archives made by the system tar in pax and gnu formats are
 * also read, and those tests are skipped through assumeTrue when no tar command works. Hand-built
 * ustar blocks check that a PAX header applies only to the entry it precedes, and the compressed
 * tar factory is tested with a directory and an unsized entry.
 */
package arc.archive.tar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import arc.archive.ArchiveInput;
import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tar names over 100 characters (prefix split and PAX records), written here and by the system tar.
 */
class TarTest {

	@TempDir
	File tmp;

	private static String rep(char c, int n) {
		return String.valueOf(c).repeat(n);
	}

	private static final List<String> NAMES = Arrays.asList(
			"short.txt",
			rep('d', 60) + "/" + rep('e', 60) + "/f.txt",          // 127: prefix split at a '/'
			rep('n', 150),                                           // no '/' to split at: PAX
			rep('x', 90) + "/" + rep('y', 90) + "/" + rep('z', 90) + "/g.txt", // over 255: PAX
			rep('p', 100) + "/" + rep('q', 890));                    // PAX record of 1001 bytes

	/**
	 * Maps each header path, in archive order, to its data as text, or to null for entries without
	 * a stream.
	 */
	private static Map<String, String> read(File f) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		try (TarInputStream tis = new TarInputStream(new FileInputStream(f))) {
			for (TarEntry e = tis.next(); e != null; e = tis.next()) {
				m.put(e.header().path(), e.stream() == null ? null : new String(e.stream().readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/**
	 * Merges stderr into the output, splits it into lines and drops empty ones; a non-zero exit
	 * gives null, so callers can pass the result to assumeTrue.
	 */
	private static List<String> run(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		List<String> out = new ArrayList<String>();
		for (String l : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
			if (!l.isEmpty())
				out.add(l);
		return (p.waitFor() == 0) ? out : null;
	}

	private static boolean hasTar() {
		try {
			return run(new File("."), "tar", "--version") != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void longNamesWrittenAndReadBack() throws Exception {
		File f = new File(tmp, "names.tar");
		try (TarOutputStream tos = new TarOutputStream(new FileOutputStream(f))) {
			for (String n : NAMES) {
				byte[] d = ("content of " + n).getBytes(StandardCharsets.UTF_8);
				// The cast selects the overload whose last parameter is a Long; the data size is
				// declared before writing.
				tos.beginFileEntry(n, d.length, (Long) null);
				tos.write(d);
				tos.closeEntry();
			}
		}
		Map<String, String> m = read(f);
		assertEquals(NAMES, new ArrayList<String>(m.keySet()));
		for (String n : NAMES)
			assertEquals("content of " + n, m.get(n));

		// the system tar sees the same names
		assumeTrue(hasTar());
		// tar tf lists names in archive order, so the list must equal NAMES exactly.
		assertEquals(NAMES, run(tmp, "tar", "tf", f.getPath()));
	}

	@Test
	void readsPaxArchiveOfSystemTar() throws Exception {
		assumeTrue(hasTar());
		File src = new File(tmp, "src");
		String dir = "a/" + rep('l', 120);
		String name = dir + "/" + rep('m', 140) + ".txt";
		new File(src, dir).mkdirs();
		Files.writeString(new File(src, name).toPath(), "hello");
		Files.writeString(new File(src, "s.txt").toPath(), "short");
		File f = new File(tmp, "sys.tar");
		// a global header (mtime) first; entries have an 'x' header only for long names
		assumeTrue(run(tmp, "tar", "--format=pax", "--pax-option=globexthdr.name=GH,delete=atime,delete=ctime,delete=mtime,mtime=1000000000",
				"--mtime=@1700000000", "-cf", f.getPath(), "-C", src.getPath(), "s.txt", "a") != null);

		Map<String, String> m = read(f);
		assertEquals("short", m.get("s.txt"));
		assertEquals("hello", m.get(name));
		// The directory entry is named with a trailing '/'.
		assertTrue(m.containsKey(dir + "/"));

		// the global header applies to every following entry, not only the first
		try (TarInputStream tis = new TarInputStream(new FileInputStream(f))) {
			for (TarEntry e = tis.next(); e != null; e = tis.next()) {
				if (e.header().path().length() < 100)
					assertEquals(1000000000000L, e.header().modifyTime().getTime(), e.header().path());
			}
		}
	}

	@Test
	void nonAsciiNameInPaxRecord() throws Exception {
		// The name holds two non-ASCII characters, which the round trip must keep intact.
		String n = "na\u00efve-\u00e9.txt";
		File f = new File(tmp, "u.tar");
		try (TarOutputStream tos = new TarOutputStream(new FileOutputStream(f))) {
			tos.beginFileEntry(n, 1, (Long) null);
			tos.write('x');
			tos.closeEntry();
		}
		assertEquals(Map.of(n, "x"), read(f));
	}

	@Test
	void readsGnuArchiveOfSystemTar() throws Exception {
		assumeTrue(hasTar());
		File src = new File(tmp, "src");
		String name = "a/" + rep('l', 120) + ".txt";
		new File(src, "a").mkdirs();
		Files.writeString(new File(src, name).toPath(), "hello");
		// a link target over 100 characters goes in a GNU long link record ('K'), whose data is skipped
		Files.createSymbolicLink(new File(src, "link").toPath(), new File(rep('t', 120)).toPath());
		File f = new File(tmp, "gnu.tar");
		assumeTrue(run(tmp, "tar", "--format=gnu", "-cf", f.getPath(), "-C", src.getPath(), "a", "link") != null);

		Map<String, String> m = read(f);
		// Only the directory and the file appear; the symlink entry is absent and the data of its
		// long-link record is not read as an entry.
		assertEquals(Arrays.asList("a/", name), new ArrayList<String>(m.keySet()));
		assertEquals("hello", m.get(name));
	}

	// a ustar header of the given type, then its data padded to whole blocks
	private static void block(OutputStream os, String name, char type, byte[] data) throws Exception {
		byte[] h = new byte[512];
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(n, 0, h, 0, n.length);
		// The size goes at offset 124 as 11 octal digits, the type at 156, and "ustar\0" plus
		// version "00" at 257.
		System.arraycopy(String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII), 0, h, 124, 11);
		h[156] = (byte) type;
		System.arraycopy("ustar\00000".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 8);
		os.write(h);
		// Pads the data to whole 512-byte blocks: 5 bytes become 512, and empty data stays empty.
		os.write(Arrays.copyOf(data, (data.length + 511) / 512 * 512));
	}

	@Test
	void paxHeaderOfSkippedEntryHoldsForItOnly() throws Throwable {
		File f = new File(tmp, "links.tar");
		// A PAX record starts with its own total length including the digits: this part is 13
		// UTF-8 bytes, and the two digits bring it to 15.
		byte[] rec = " path=lnk-\u00e9\n".getBytes(StandardCharsets.UTF_8);
		try (FileOutputStream os = new FileOutputStream(f)) {
			block(os, "first.txt", '0', "first".getBytes(StandardCharsets.UTF_8));
			block(os, "PaxHeader", 'x', ((rec.length + 2) + new String(rec, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			// The PAX path belongs to this link entry, which the reader skips, so plain.txt must
			// keep its own name.
			block(os, "lnk", '2', new byte[0]);
			block(os, "plain.txt", '0', "plain".getBytes(StandardCharsets.UTF_8));
			// Two zero blocks mark the end of the archive.
			os.write(new byte[1024]);
		}
		ArchiveInput ai = ArchiveRegistry.createInput(f);
		List<String> names = new ArrayList<String>();
		for (ArchiveInput.Entry e = ai.next(); e != null; e = ai.next())
			names.add(e.name());
		ai.close();
		assertEquals(Arrays.asList("first.txt", "plain.txt"), names);
	}

	@Test
	void directoryAndUnsizedEntriesThroughArchiveOutput() throws Throwable {
		File f = new File(tmp, "d.tar.gz");
		// The compressed tar factory is called with null for every optional argument.
		ArchiveOutput ao = new CompressedTarArchiveFactory().createOutput(new FileOutputStream(f), null, 6, null, null);
		ao.addDirectory("empty");
		byte[] d = "unsized".getBytes(StandardCharsets.UTF_8);
		// A size of -1 adds the entry without a declared size; it reads back with its real size of
		// 7.
		ao.add(null, "x/y.txt", new ByteArrayInputStream(d), -1);
		ao.close();

		ArchiveInput ai = new CompressedTarArchiveFactory().createInput(new arc.streams.LongFileInputStream(f), null, ArchiveInput.ACCESS_SEQUENTIAL);
		ArchiveInput.Entry e = ai.next();
		// The directory comes back with a trailing '/' added to its name.
		assertEquals("empty/", e.name());
		assertTrue(e.isDirectory());
		e = ai.next();
		assertEquals("x/y.txt", e.name());
		assertEquals(d.length, e.size());
		assertEquals("unsized", new String(e.stream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(null, ai.next());
		ai.close();
	}
}
