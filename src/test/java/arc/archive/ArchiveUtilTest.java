/*
 * Tests ArchiveUtil and ArchiveConverter operations that copy entries from one archive into
 * another: zip-to-tar conversion, joining two aar files, splitting one by name, pattern or
 * position, paged tables of contents, and a version 2 aar directory entry. The aar helper writes
 * archives in which every entry holds "data of " followed by its name, and names() checks that
 * content while listing names in order. Each result is therefore checked for both order and data,
 * and a repeated-read test guards the aar entry streams against lost data under a preemptive
 * timeout.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.archive.ca.ArchiveArcInput;
import arc.archive.filter.NameFilter;
import arc.archive.filter.PatternFilter;
import arc.mime.NamedMimeType;
import arc.streams.NonCloseInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Conversion, join, split and paged tables of contents.
 */
class ArchiveUtilTest {

	@TempDir
	File tmp;

	/**
	 * Entries are written in the given order at level 6, each holding "data of " plus its name.
	 */
	private File aar(String name, String... entries) throws Throwable {
		File f = new File(tmp, name);
		ArchiveOutput ao = ArchiveRegistry.createOutput(f, "application/arc-archive", 6, null);
		for (String e : entries) {
			byte[] d = ("data of " + e).getBytes(StandardCharsets.UTF_8);
			ao.add(null, e, new ByteArrayInputStream(d), d.length);
		}
		ao.close();
		return f;
	}

	/**
	 * Fails on the first entry whose data is not "data of " plus its name, so an entry copied with
	 * the wrong data is caught here.
	 */
	private static List<String> names(File f) throws Throwable {
		List<String> l = new ArrayList<String>();
		ArchiveInput ai = ArchiveRegistry.createInput(f);
		for (ArchiveInput.Entry e = ai.next(); e != null; e = ai.next()) {
			assertEquals("data of " + e.name(), new String(e.stream().readAllBytes(), StandardCharsets.UTF_8));
			l.add(e.name());
		}
		ai.close();
		return l;
	}

	@Test
	void convertZipToTar() throws Throwable {
		File src = new File(tmp, "src");
		Map<String, byte[]> tree = ArchiveFormatsTest.makeTree(src);
		File zip = ArchiveUtil.createArchiveForFile(src, "application/zip", 6, null);
		File tar = new File(tmp, "c.tar");
		try (FileOutputStream os = new FileOutputStream(tar)) {
			// Converts at level 0 straight into the stream; comparing trees afterwards proves no
			// entry or byte was lost between formats.
			ArchiveConverter.convert(zip, os, new NamedMimeType("application/x-tar"), 0);
		}
		zip.delete();
		ArchiveInput ai = ArchiveRegistry.createInput(tar);
		ArchiveFormatsTest.assertSameTree(tree, ArchiveFormatsTest.readAll(ai));
		ai.close();
	}

	@Test
	void joinAndSplit() throws Throwable {
		File a = aar("a.aar", "a1.txt", "a2.txt");
		File b = aar("b.aar", "b1.txt", "b2.txt");
		File j = new File(tmp, "j.aar");
		// Joins in list order, so a's entries precede b's.
		ArchiveUtil.join(Arrays.asList(a, b), j, 6);
		assertEquals(Arrays.asList("a1.txt", "a2.txt", "b1.txt", "b2.txt"), names(j));

		// entry ids in the table of contents start at 1, positions at 0
		File s = new File(tmp, "s.aar");
		// split returns the number of entries written; s is rewritten on each call, so names(s)
		// shows only the latest result.
		assertEquals(1, ArchiveUtil.split(j, s, 6, new NameFilter("b1.txt")));
		assertEquals(Arrays.asList("b1.txt"), names(s));
		assertEquals(2, ArchiveUtil.split(j, s, 6, new PatternFilter("a.*")));
		assertEquals(Arrays.asList("a1.txt", "a2.txt"), names(s));

		// Positions 0 and 3 pick the first and last of the four joined entries.
		assertEquals(2, ArchiveUtil.split(j, s, 6, Arrays.asList(0L, 3L)));
		assertEquals(Arrays.asList("a1.txt", "b2.txt"), names(s));

		// read from a stream that cannot seek, the archive has no table of contents to search
		ArchiveInput ai = ArchiveRegistry.createInput(new NonCloseInputStream(new FileInputStream(j)),
				new NamedMimeType("application/arc-archive"));
		// With no table of contents, matchingEntriesFromTOC gives null rather than an empty
		// result; the cast needs the input to be an ArchiveArcInput.
		assertNull(ArchiveUtil.matchingEntriesFromTOC((ArchiveArcInput) ai, new NameFilter("b1.txt")));
		ai.close();
	}

	@Test
	void aarEntryStreamsReadRepeatedly() throws Throwable {
		// the entry data is produced by another thread; none of it may be lost
		File a = aar("r.aar", "r0", "r1", "r2");
		// The preemptive timeout runs the body on another thread and fails instead of hanging if a
		// read blocks; 2000 rounds of three entries give a lost-data race many chances to show.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			for (int i = 0; i < 2000; i++)
				assertEquals(Arrays.asList("r0", "r1", "r2"), names(a));
		});
	}

	@Test
	void pagedTableOfContents() throws Throwable {
		File j = aar("t.aar", "t0", "t1", "t2", "t3", "t4");
		// A page starting at position 1 with room for 2 holds t1 and t2, and ordinal reports the
		// position, 1 for t1.
		TableOfContents toc = ArchiveUtil.toc(j, 1, 2);
		assertEquals(2, toc.entries().size());
		assertEquals("t1", toc.entries().get(0).name());
		assertEquals(1, toc.entries().get(0).ordinal());
		assertEquals("t2", toc.entries().get(1).name());

		File tar = new File(tmp, "t.tar");
		try (FileOutputStream os = new FileOutputStream(tar)) {
			ArchiveConverter.convert(j, os, new NamedMimeType("application/x-tar"), 0);
		}
		// From position 3 of the five, only t3 and t4 remain, so a request for 10 returns 2.
		toc = ArchiveUtil.toc(tar, 3, 10);
		assertEquals(2, toc.entries().size());
		assertEquals("t3", toc.entries().get(0).name());
		assertEquals(3, toc.entries().get(0).ordinal());
		// a page to the end of any size
		toc = ArchiveUtil.toc(tar, 2, Integer.MAX_VALUE);
		// 2 + Integer.MAX_VALUE exceeds the int range, yet the page still holds the three entries
		// t2 to t4.
		assertEquals(3, toc.entries().size());
	}

	@Test
	void arcV2DirectoryEntryReadsBackAsDirectory() throws Throwable {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Writes a version 2 aar into memory, then reads it back from the bytes with the type
		// given explicitly.
		ArchiveOutput ao = ArchiveArcVersionFactory.createArchiveArcOutput(2, bos, 6, null, false);
		ao.addDirectory("dir");
		byte[] d = "f".getBytes(StandardCharsets.UTF_8);
		ao.add(null, "dir/f.txt", new ByteArrayInputStream(d), d.length);
		ao.close();
		ArchiveInput ai = ArchiveRegistry.createInput(new arc.streams.LongByteInputStream(bos.toByteArray()),
				new NamedMimeType("application/arc-archive"));
		ArchiveInput.Entry e = ai.next();
		// The directory name comes back as written, without a trailing '/'.
		assertEquals("dir", e.name());
		assertTrue(e.isDirectory());
		assertEquals("dir/f.txt", ai.next().name());
		ai.close();
	}
}
