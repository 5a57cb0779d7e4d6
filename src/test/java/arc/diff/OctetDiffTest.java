/*
 * Tests OctetDiff as a command-line program run in a child JVM, and through its static diff
 * methods on byte arrays and streams. The command is expected to print the zero-based offset of
 * the first differing byte and nothing for identical files. For a missing file it should exit with
 * status 1 and write a message to standard error.
 */
package arc.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OctetDiffTest {

	@TempDir
	Path dir;

	/** Runs "java arc.diff.OctetDiff a b" and gives its exit status, stdout and stderr. */
	private String[] run(String a, String b) throws Exception {
		// Reuses the running JVM's java binary and class path, so the child finds
		// arc.diff.OctetDiff without any build setup.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "arc.diff.OctetDiff", dir.resolve(a).toString(),
				dir.resolve(b).toString());
		Process p = pb.start();
		// Both outputs are read to their end before waitFor, and trimmed so that trailing newlines
		// do not affect the comparisons.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return new String[] { String.valueOf(p.waitFor()), out, err };
	}

	@Test
	void mainReportsZeroBasedOffsetsAndErrors() throws Exception {
		Files.writeString(dir.resolve("a"), "abcdef");
		Files.writeString(dir.resolve("same"), "abcdef");
		Files.writeString(dir.resolve("first"), "xbcdef");
		Files.writeString(dir.resolve("last"), "abcdeX");
		Files.writeString(dir.resolve("short"), "abc");

		String[] r = run("a", "same");
		// Identical files exit with status 0 and print nothing.
		assertEquals("0", r[0]);
		assertEquals("", r[1]);
		assertEquals("Files differ at offset: 0", run("a", "first")[1]);
		assertEquals("Files differ at offset: 5", run("a", "last")[1]);
		// A shorter file differs where it ends: "abc" stops at offset 3, where "abcdef" still has
		// a byte.
		assertEquals("Files differ at offset: 3", run("a", "short")[1]);

		r = run("a", "missing");
		assertEquals("1", r[0]);
		assertTrue(r[2].contains("File not found: " + dir.resolve("missing")), r[2]);
	}

	@Test
	void streamAndArrayFormsAgree() throws Exception {
		byte[] a = "0123456789".getBytes();
		byte[] b = "0123x56789".getBytes();
		// Offset 4 is where "4" and "x" differ, and the stream form must return the same value as
		// the array form.
		assertEquals(4, OctetDiff.diff(a, b));
		assertEquals(4, OctetDiff.diff(new ByteArrayInputStream(a), new ByteArrayInputStream(b)));

		// The extracted bytes start at the differing one.
		OctetDiff.BytesToExtract bte = new OctetDiff.BytesToExtract(3);
		// Passing an extractor does not change the returned offset.
		assertEquals(4, OctetDiff.diff(new ByteArrayInputStream(a), new ByteArrayInputStream(b), bte));
		assertEquals("456", new String(bte.a()));
		assertEquals("x56", new String(bte.b()));

		// Only the first dsize bytes are compared.
		assertEquals(-1, OctetDiff.diff(new ByteArrayInputStream(a), new ByteArrayInputStream(b), 4));
	}
}
