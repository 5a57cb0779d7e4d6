/*
 * Starts three threads waiting on one latch and dumps this JVM with the JDK's jstack, with and
 * without -l. It runs ThreadDumpAnalyzer's main in a separate java process on each dump file. It
 * checks the report's thread and unique-stack counts, and looks for a stack shared by three or
 * more threads that passes through CountDownLatch and this class. The test is skipped when jstack
 * cannot be executed.
 */
package arc.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ThreadDumpAnalyzer on dumps of this JVM made with "jstack PID" and "jstack -l PID".
 */
class ThreadDumpAnalyzerTest {

	/**
	 * JUnit supplies a new temporary directory for each test, and the dump files are written
	 * there.
	 */
	@TempDir
	File tmp;

	/**
	 * stderr is merged into stdout, and all output is read before waitFor so the child cannot
	 * block on a full pipe. A non-zero exit fails the test with the output as the message.
	 */
	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	private String analyze(String jstackOption) throws Exception {
		File jstack = new File(System.getProperty("java.home"), "bin/jstack");
		// assumeTrue marks the test as skipped rather than failed.
		assumeTrue(jstack.canExecute(), "jstack not available");
		String pid = String.valueOf(ProcessHandle.current().pid());
		// The option is part of the file name, so "" gives dump.txt and "-l" gives dump-l.txt, and
		// the two dumps stay apart.
		File dump = new File(tmp, "dump" + jstackOption + ".txt");
		// With no option, jstack gets only the pid, rather than an extra empty argument.
		ProcessBuilder pb = jstackOption.isEmpty() ? new ProcessBuilder(jstack.getPath(), pid)
				: new ProcessBuilder(jstack.getPath(), jstackOption, pid);
		assertEquals(0, pb.redirectOutput(dump).start().waitFor());
		// The child uses the test's class path so it can load ThreadDumpAnalyzer.
		return run(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "arc.thread.ThreadDumpAnalyzer", dump.getPath());
	}

	@Test
	void analyzesJstackDumps() throws Exception {
		// Three threads parked in the same place share one unique stack.
		CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 3; i++) {
			Thread t = new Thread(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}, "dump-test-" + i);
			// Daemon threads do not keep the JVM alive if the latch is never released.
			t.setDaemon(true);
			t.start();
		}
		try {
			// Gives the three threads time to reach await before the dump is taken.
			Thread.sleep(200);
			// "jstack -l" adds "- None" and "- <0x...> (a ...)" lock lines outside the traces.
			for (String option : new String[] { "", "-l" }) {
				String out = analyze(option);
				assertFalse(out.contains("Exception"), out);
				Matcher m = Pattern.compile("# threads: (\\d+)\n# unique stacks: (\\d+)").matcher(out);
				assertTrue(m.find(), out);
				// At least 4 threads: the three waiters plus the thread running the test.
				assertTrue(Integer.parseInt(m.group(1)) >= 4, out);
				// The three waiters share a stack, so there must be fewer unique stacks than
				// threads.
				assertTrue(Integer.parseInt(m.group(2)) < Integer.parseInt(m.group(1)), out);
				// Expects a header with a count of 3 to 9 and a blank line, then any frames.
				// Somewhere in them a CountDownLatch frame must be followed directly by a frame of
				// this class, each written as class:line.
				assertTrue(out.matches("(?s).*stack \\[number of threads: [3-9]\\]: \n\n"
						+ "(\\S+\n)*java.util.concurrent.CountDownLatch:\\d+\n"
						+ "arc.thread.ThreadDumpAnalyzerTest:\\d+\n.*"), out);
			}
		} finally {
			// Releases the waiting threads so they end.
			release.countDown();
		}
	}
}
