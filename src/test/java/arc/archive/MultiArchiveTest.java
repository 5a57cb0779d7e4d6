/*
 * Combines several archives into one stream: MultiArchiveZip and MultiArchiveAAR take child
 * archives, and RepathArchive can place a child's entries under a directory. convertToStream(6)
 * gives a single LongInputStream tagged with the result's MIME type, which the tests read back
 * through the registry and compare by entry name and content. A zip of two copies of a tree, an
 * aar of two single files, and an aar with an empty child between two others are covered.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import arc.mime.NamedMimeType;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Several archives joined as one (zip and aar), with entries moved under a path.
 */
class MultiArchiveTest {

	@TempDir
	File tmp;

	private File file(String name, String content) throws Exception {
		File f = new File(tmp, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/**
	 * Reads every entry as UTF-8 text keyed by name, then closes the archive input and the stream.
	 */
	private static Map<String, String> read(LongInputStream is, String type) throws Throwable {
		ArchiveInput ai = ArchiveRegistry.createInput(is, new NamedMimeType(type));
		Map<String, String> m = new TreeMap<String, String>();
		for (ArchiveInput.Entry e = ai.next(); e != null; e = ai.next())
			m.put(e.name(), new String(e.stream().readAllBytes(), StandardCharsets.UTF_8));
		ai.close();
		is.close();
		return m;
	}

	@Test
	void multiArchiveZip() throws Throwable {
		File src = new File(tmp, "src");
		ArchiveFormatsTest.makeTree(src);
		File z1 = ArchiveUtil.createArchiveForFile(src, "application/zip", 6, null);
		File z2 = ArchiveUtil.createArchiveForFile(src, "application/zip", 6, null);

		MultiArchiveZip ma = new MultiArchiveZip();
		ma.add(new ArchiveFileZip(z1, true));
		// Both children hold the same tree, the second under "copy/", so the result has 3 + 3 = 6
		// entries.
		ma.add(new RepathArchive(new ArchiveFileZip(z2, true), "copy"));
		LongInputStream is = ma.convertToStream(6);
		assertEquals("application/zip", is.type());

		ArchiveInput ai = ArchiveRegistry.createInput(is, new NamedMimeType(is.type()));
		Map<String, byte[]> m = ArchiveFormatsTest.readAll(ai);
		ai.close();
		is.close();
		assertEquals(6, m.size());
		// The copied 70000-byte file must equal the original byte for byte.
		assertArrayEquals(m.get("sub/deeper/c.bin"), m.get("copy/sub/deeper/c.bin"));
		assertEquals("beta", new String(m.get("copy/sub/b.txt"), StandardCharsets.UTF_8));
		// the sources were discarded
		assertEquals(false, z1.exists() || z2.exists());
	}

	@Test
	void multiArchiveAar() throws Throwable {
		MultiArchiveAAR ma = new MultiArchiveAAR();
		ma.add(new InputStreamArchive(new LongFileInputStream(file("one.txt", "first")), "one.txt", null));
		ma.add(new RepathArchive(new InputStreamArchive(new LongFileInputStream(file("two.txt", "second")), "two.txt", null), "dir"));
		LongInputStream is = ma.convertToStream(6);
		assertEquals("application/arc-archive", is.type());
		Map<String, String> m = read(is, is.type());
		// TreeMap.toString lists keys in sorted order, so "dir/two.txt" precedes "one.txt".
		assertEquals("{dir/two.txt=second, one.txt=first}", m.toString());
	}

	@Test
	void emptyArchiveInTheMiddleEndsNothing() throws Throwable {
		MultiArchiveAAR ma = new MultiArchiveAAR();
		ma.add(new InputStreamArchive(new LongFileInputStream(file("one.txt", "first")), "one.txt", null));
		// An empty child between two files; the entry after it must still appear.
		ma.add(new MultiArchiveAAR());
		ma.add(new InputStreamArchive(new LongFileInputStream(file("two.txt", "second")), "two.txt", null));
		LongInputStream is = ma.convertToStream(6);
		assertEquals("{one.txt=first, two.txt=second}", read(is, is.type()).toString());
	}
}
