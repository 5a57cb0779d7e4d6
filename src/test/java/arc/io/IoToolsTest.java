/*
 * Runs the DiskTxnRate and IoPerformance command-line tools in child JVMs and checks their exit
 * codes and printed reports, then calls IoPerformance.generate directly. run starts the child with
 * this JVM's java binary and class path, merges stderr into stdout, and returns the exit code as
 * text alongside the whole output. Most assertions pass that output as their failure message.
 */
package arc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DiskTxnRate and IoPerformance tools, run as users run them (in a separate JVM, since they
 * exit).
 */
class IoToolsTest {

	@TempDir
	File tmp;

	/**
	 * Output is read to the end before waitFor, so a child that prints more than the pipe holds
	 * cannot stall waiting for a reader.
	 */
	static String[] run(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	void diskTxnRate() throws Exception {
		File f = new File(tmp, "txn.dat");
		// Asks for 25 synchronous writes to the given file.
		String[] r = run("arc.io.DiskTxnRate", f.getPath(), "25");
		assertEquals("0", r[0], r[1]);
		assertTrue(r[1].contains("Synchronous writes: 25"), r[1]);
		assertTrue(r[1].contains("writes per second"), r[1]);
		assertEquals(16, f.length());

		// A non-numeric count and, below, a missing argument both end with exit code 1 and a
		// message.
		r = run("arc.io.DiskTxnRate", f.getPath(), "many");
		assertEquals("1", r[0]);
		assertTrue(r[1].contains("many is not an integer"), r[1]);

		r = run("arc.io.DiskTxnRate", f.getPath());
		assertEquals("1", r[0]);
		assertTrue(r[1].startsWith("Usage: DiskTxnRate"), r[1]);
	}

	@Test
	void ioPerformance() throws Exception {
		String[] r = run("arc.io.IoPerformance", "-block-size", "4096", "-nb-blocks", "200", "-fsync", tmp.getPath());
		assertEquals("0", r[0], r[1]);
		// 200 blocks of 4096 bytes give the 819200 bytes, and with -fsync there is one sync per
		// block.
		assertTrue(r[1].contains("Writes:\n  Total:       200\n  Total Size:  bytes=819200"), r[1]);
		assertTrue(r[1].contains("Syncs:\n  Total:       200 [issued=200]"), r[1]);
		assertTrue(r[1].contains("Overall:\n  Total:       200 syncs [of 1 block(s)]"), r[1]);
		// The tool removes everything it wrote in the directory.
		assertEquals(0, tmp.list().length);

		// Asynchronous forces: requests that pile up behind a running force are merged.
		r = run("arc.io.IoPerformance", "-block-size", "4096", "-nb-blocks", "200", "-fsync", "-async-sync", tmp.getPath());
		assertEquals("0", r[0], r[1]);
		int i = r[1].indexOf("Syncs:\n  Total:       200 [issued=");
		assertTrue(i >= 0, r[1]);
		// 34 is the length of the matched prefix, so the number starts right after "[issued=".
		int issued = Integer.parseInt(r[1].substring(i + 34, r[1].indexOf(']', i)));
		// Merging can bring the count down to 1 but never above the 200 requests.
		assertTrue(issued >= 1 && issued <= 200, r[1]);
		assertTrue(r[1].contains("Overall:"), r[1]);
		assertEquals(0, tmp.list().length);

		// -help exits with code 1 and lists the options.
		r = run("arc.io.IoPerformance", "-help");
		assertEquals("1", r[0]);
		assertTrue(r[1].contains("-async-sync") && r[1].contains("-block-size"), r[1]);
	}

	@Test
	void generateOnFiles() throws Throwable {
		// The 2 passed here matches the two statistics entries expected in all(), and both byte
		// totals must equal the 65536 requested.
		IoPerformanceStatistics s = IoPerformance.generate(tmp, 64 * 1024, 4096, 2, false);
		assertEquals(64 * 1024, s.totalBytesWritten());
		assertEquals(64 * 1024, s.totalBytesRead());
		assertEquals(2, s.all().size());
		// The concurrent tasks discard their files just after reporting completion.
		for (int i = 0; i < 100 && tmp.list().length > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, tmp.list().length);
	}
}
