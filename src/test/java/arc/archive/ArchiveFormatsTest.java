/*
 * Packs a small directory tree in each registered archive format with
 * ArchiveUtil.createArchiveForFile, then reads it back sequentially, by name and by position,
 * extracts it to disk, and compares every file's bytes with the source. The helpers makeTree,
 * readAll, readTree and assertSameTree reduce a source tree, an archive input or an extracted
 * directory to a sorted map from slash-separated relative path to bytes, so any two can be
 * compared; the other test classes in the package reuse them. Separate tests cover gzip of one
 * file, aar lookups and byte-wise writes, refusal of escaping paths on extract, registry queries,
 * the access mode a factory receives, and table-of-contents paging past the end.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mime.NamedMimeType;
import arc.xml.XmlStringWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each registered format: create from a directory, read back, extract; gzip; registry queries.
 */
class ArchiveFormatsTest {

	/**
	 * JUnit injects a fresh temporary directory for each test, and every file made here goes
	 * beneath it.
	 */
	@TempDir
	File tmp;

	/**
	 * Writes three files, one at the top and two in nested directories, and returns their contents
	 * keyed by relative path; the TreeMap keeps keys sorted, so map comparison ignores the order
	 * an archive lists entries in.
	 */
	static Map<String, byte[]> makeTree(File dir) throws Exception {
		Map<String, byte[]> m = new TreeMap<String, byte[]>();
		byte[] big = new byte[70000];
		// The fixed seed 7 makes the 70000 random bytes the same on every run.
		new Random(7).nextBytes(big);
		m.put("a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
		m.put("sub/b.txt", "beta".getBytes(StandardCharsets.UTF_8));
		m.put("sub/deeper/c.bin", big);
		for (Map.Entry<String, byte[]> e : m.entrySet()) {
			File f = new File(dir, e.getKey());
			// Creates sub and sub/deeper first, since Files.write does not create missing parent
			// directories.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), e.getValue());
		}
		return m;
	}

	/**
	 * Calls next() until it returns null and keeps only non-directory entries, so directory
	 * records that some formats add do not disturb the comparison; each entry's data is read fully
	 * before the input is advanced.
	 */
	static Map<String, byte[]> readAll(ArchiveInput ai) throws Throwable {
		Map<String, byte[]> m = new TreeMap<String, byte[]>();
		for (ArchiveInput.Entry e = ai.next(); e != null; e = ai.next())
			if (!e.isDirectory())
				m.put(e.name(), e.stream().readAllBytes());
		return m;
	}

	/**
	 * Walks the extracted directory, keeps regular files, and keys each by its path relative to
	 * dir with '\\' replaced by '/', so keys match archive entry names on any platform.
	 */
	static Map<String, byte[]> readTree(File dir) throws Exception {
		Map<String, byte[]> m = new TreeMap<String, byte[]>();
		Files.walk(dir.toPath()).filter(Files::isRegularFile)
				.forEach(p -> m.put(dir.toPath().relativize(p).toString().replace('\\', '/'), readBytes(p)));
		return m;
	}

	/**
	 * Wraps IOException in RuntimeException because the forEach lambda in readTree cannot throw a
	 * checked exception.
	 */
	private static byte[] readBytes(java.nio.file.Path p) {
		try {
			return Files.readAllBytes(p);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compares key sets first, so a missing or extra file fails with both sets shown, then each
	 * file's bytes with its path as the message.
	 */
	static void assertSameTree(Map<String, byte[]> exp, Map<String, byte[]> act) {
		assertEquals(exp.keySet(), act.keySet());
		for (String k : exp.keySet())
			assertArrayEquals(exp.get(k), act.get(k), k);
	}

	/**
	 * Runs once per MIME type, and each run packs the same tree at compression level 6.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "application/zip", "application/java-archive", "application/arc-archive", "application/x-tar",
			"application/x-gtar" })
	void createReadAndExtract(String type) throws Throwable {
		File src = new File(tmp, "src");
		Map<String, byte[]> tree = makeTree(src);
		File af = ArchiveUtil.createArchiveForFile(src, type, 6, null);
		try {
			// the temporary file carries the format's extension, so its type is found again
			assertEquals(type, ArchiveRegistry.typeOf(af).name());

			// First pass: a plain sequential read of the whole archive.
			ArchiveInput ai = ArchiveRegistry.createInput(af);
			try {
				assertSameTree(tree, readAll(ai));
			} finally {
				ai.close();
			}

			// Opens a second input because the first was drained; this pass tests lookup by name,
			// the table of contents and, where supported, positional access.
			ai = ArchiveRegistry.createInput(af);
			try {
				ArchiveInput.Entry e = ai.entry("sub/b.txt");
				assertNotNull(e);
				assertEquals("beta", new String(e.stream().readAllBytes(), StandardCharsets.UTF_8));
				TableOfContentsEntry[] toc = ai.tableOfContents();
				// Expects exactly the three files, so the table of contents of these archives
				// lists no directory entries.
				assertEquals(3, toc.length);
				// get(2), then get(0), then get(2) again moves backwards, which needs an input
				// that can reset; inputs without reset skip these checks.
				if (ai.canReset()) {
					String last = toc[2].name();
					assertEquals(last, ai.get(2).name());
					assertEquals(toc[0].name(), ai.get(0).name());
					assertArrayEquals(tree.get(last), ai.get(2).stream().readAllBytes());
				}
			} finally {
				ai.close();
			}

			File out = new File(tmp, "out");
			ArchiveInput in = ArchiveRegistry.createInput(af);
			try {
				// The return value is the number of entries extracted, three for this tree.
				assertEquals(3, ArchiveExtractor.extract(in, out, true, false, false));
			} finally {
				in.close();
			}
			assertSameTree(tree, readTree(out));
		} finally {
			// Deleted in finally so the archive is removed even when an assertion fails.
			af.delete();
		}
	}

	@Test
	void aarEntryMissingOrInOtherCase() throws Throwable {
		File src = new File(tmp, "src");
		makeTree(src);
		File aar = ArchiveUtil.createArchiveForFile(src, "application/arc-archive", 0, null);
		// the aar input gives null at its end instead of wrapping round
		ArchiveInput ai = ArchiveRegistry.createInput(aar);
		// A lookup of a name that is absent gives null rather than throwing.
		assertNull(ai.entry("no/such"));
		ai.close();
		// Opens a fresh input because the failed search left the first one at its end; the lookup
		// of "A.TXT" then finds "a.txt", so aar name matching ignores case.
		ai = ArchiveRegistry.createInput(aar);
		assertEquals("alpha", new String(ai.entry("A.TXT").stream().readAllBytes(), StandardCharsets.UTF_8));
		ai.close();
		aar.delete();
	}

	@Test
	void extractRefusesEscapingPath() throws Throwable {
		File zip = new File(tmp, "evil.zip");
		ArchiveOutput ao = ArchiveRegistry.createOutput(zip, "application/zip", 0, null);
		byte[] d = "x".getBytes(StandardCharsets.UTF_8);
		// Writes the escaping name directly through ArchiveOutput, bypassing createArchiveForFile.
		ao.add(null, "../evil.txt", new ByteArrayInputStream(d), d.length);
		ao.close();
		File out = new File(tmp, "out");
		ArchiveInput ai = ArchiveRegistry.createInput(zip);
		// Extraction must throw IOException, and the check below confirms nothing was written in
		// tmp, the parent of out.
		assertThrows(IOException.class, () -> ArchiveExtractor.extract(ai, out, true, false, false));
		ai.close();
		assertFalse(new File(tmp, "evil.txt").exists());
	}

	@Test
	void gzipSingleFile() throws Throwable {
		File gz = new File(tmp, "one.txt.gz");
		// The 15-character text repeated 100 times gives 1500 highly repetitive bytes, so at level
		// 6 the .gz file must come out smaller.
		byte[] d = "gzipped content".repeat(100).getBytes(StandardCharsets.UTF_8);
		ArchiveOutput ao = ArchiveRegistry.createOutput(gz, "application/x-gzip", 6, null);
		ao.add(null, "one.txt", new ByteArrayInputStream(d), d.length);
		ao.close();
		assertTrue(gz.length() < d.length);

		ArchiveInput ai = ArchiveRegistry.createInput(gz);
		// A gzip input yields exactly one entry holding the data, then null.
		assertArrayEquals(d, ai.next().stream().readAllBytes());
		assertNull(ai.next());
		ai.close();
	}

	@Test
	void aarEntryWrittenByteByByte() throws Throwable {
		File aar = new File(tmp, "bytes.aar");
		byte[] d = "single bytes, compressed".repeat(50).getBytes(StandardCharsets.UTF_8);
		// Writes through begin, stream and end rather than add, with the size declared up front as
		// d.length.
		ArchiveOutput ao = new ArchiveArcOutput(new FileOutputStream(aar), 6, false);
		ao.begin(null, "one.txt", d.length);
		for (byte b : d)
			ao.stream().write(b);
		ao.end();
		ao.close();

		ArchiveInput ai = ArchiveRegistry.createInput(aar);
		assertArrayEquals(d, ai.next().stream().readAllBytes());
		ai.close();
	}

	@Test
	void describeAndQueryRegistry() throws Throwable {
		XmlStringWriter w = new XmlStringWriter();
		// describe writes an XML document with a type attribute per registered factory, and it
		// must also mention the compression-level parameter.
		ArchiveRegistryUtil.describe(w);
		String xml = w.document();
		for (String name : new String[] { "zip", "jar", "aar", "tar", "tar.gz", "gzip", "iso9660" })
			assertTrue(xml.contains("type=\"" + name + "\""), name);
		assertTrue(xml.contains("compression-level"));

		assertTrue(ArchiveRegistry.isAnArchive("application/x-tar"));
		// The .tgz extension alone is enough for isAnArchive(File).
		assertTrue(ArchiveRegistry.isAnArchive(new File("x.tgz")));
		assertFalse(ArchiveRegistry.isAnArchive("text/plain"));
		// ISO images are only written: no caller opens one as an input
		assertFalse(ArchiveRegistry.isAnArchive("application/x-iso9660-image"));
		assertFalse(ArchiveRegistry.isAnArchiveExtension("iso"));
		// The ISO factory still gives an output even though it is not reported as an archive.
		assertNotNull(ArchiveRegistry.createOutput(new java.io.ByteArrayOutputStream(), "application/x-iso9660-image", 0, null));

		// The double extension tar.gz resolves to x-gtar, while a lone .gz resolves to x-gzip, and
		// an unknown extension to content/unknown.
		assertEquals("application/x-gtar", ArchiveRegistry.typeOf("data.tar.gz").name());
		assertEquals("application/x-gzip", ArchiveRegistry.typeOf("data.gz").name());
		assertEquals("content/unknown", ArchiveRegistry.typeOf("data.txt").name());
		assertEquals("tar.gz", ArchiveRegistry.extensionFor(new NamedMimeType("application/x-gtar")));
		assertEquals("aar", ArchiveRegistry.extensionFor(new NamedMimeType("application/arc-archive")));
		// factoryForName matches "TAR" to the factory named "tar", so name lookup ignores case.
		assertEquals("tar", ArchiveRegistry.factoryForName("TAR").name());
		assertNull(ArchiveRegistry.factoryForName("rar"));
		// An unregistered type throws ExNotAnArchive, and the following check confirms the target
		// file was not created first.
		assertThrows(ArchiveRegistry.ExNotAnArchive.class,
				() -> ArchiveRegistry.createOutput(new File(tmp, "x.rar"), "application/x-rar", 0, null));
		assertFalse(new File(tmp, "x.rar").exists());
	}

	@Test
	void fileInputGetsTheFactorysAccess() throws Throwable {
		// A one-element array, so the handler lambda can record the access value passed to
		// createInput.
		int[] access = { 0 };
		// The proxy factory claims the extension "rectest" and random read access, and records the
		// third argument of createInput.
		ArchiveFactory rec = (ArchiveFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ArchiveFactory.class }, (p, m, args) -> {
					switch (m.getName()) {
					case "extensions": return new String[] { "rectest" };
					case "types": return new String[] { "application/x-rectest" };
					case "randomReadAccess": return Boolean.TRUE;
					// Returns null as the input; the test only inspects the recorded access value.
					case "createInput": access[0] = (Integer) args[2]; return null;
					// equals is answered by identity because factories().remove(rec) calls it, and
					// the default null cannot be unboxed to the boolean that equals returns.
					case "equals": return p == args[0];
					default: return null;
					}
				});
		// The registry is shared by all tests, so the factory is removed in finally to keep it
		// from other tests.
		ArchiveRegistry.add(rec);
		try {
			File f = new File(tmp, "x.rectest");
			f.createNewFile();
			ArchiveRegistry.createInput(f);
			assertEquals(ArchiveInput.ACCESS_RANDOM, access[0]);
		} finally {
			ArchiveRegistry.factories().remove(rec);
		}
	}

	@Test
	void zipTableOfContentsPastTheEnd() throws Throwable {
		File src = new File(tmp, "src");
		makeTree(src);
		File zip = ArchiveUtil.createArchiveForFile(src, "application/zip", 0, null);
		ArchiveInput ai = ArchiveRegistry.createInput(zip);
		int[] n = { 0 };
		// The archive has three entries, so starting at 5 visits nothing.
		ai.visitTableOfContents(e -> ++n[0] > 0, 5, 2);
		assertEquals(0, n[0]);
		// Starting at 1 with 5 requested visits only the 2 entries that remain, bringing the
		// counter to 2.
		ai.visitTableOfContents(e -> ++n[0] > 0, 1, 5);
		assertEquals(2, n[0]);
		ai.close();
		zip.delete();
	}
}
