package arc.io.striping.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The TestStripeWriter and TestStripeReader programs: the stripe plan and the simulated reads.
 */
class StripeTestProgramsTest {

	/**
	 * Captures System.out while r runs, and restores it even if r throws.
	 */
	private static String capture(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bo.toString();
	}

	@Test
	void stripePlanAndSimulatedReads() {
		String w = capture(() -> TestStripeWriter.main(new String[0]));
		assertTrue(w.contains("Parts per Object    : 3\nParts per Set       : 15"), w);
		assertTrue(w.contains("StripeCopyOperation(123.1 , oid=123, id= 1, part= 1, set= 1, row= 1, col=1, off=         0, size=    679500)"), w);
		assertTrue(w.contains("Max OID: 123.1"), w);

		String r = capture(() -> TestStripeReader.main(new String[0]));
		// The sequential reads cover the 79,252,344 bytes, split at the 10 MB part boundaries.
		long total = 0;
		// Only lines before the seek test are summed. Each read line starts with its byte count.
		for (String line : r.split("TEST: Seek to beginning")[0].split("\n")) {
			if (line.contains("= read(")) total += Long.parseLong(line.substring(0, line.indexOf('=')).trim());
		}
		// The sum must equal the file size.
		assertEquals(79252344L, total);
		// A read crossing a part boundary goes on in a second pass, in the next object.
		assertTrue(r.contains("    485760 = read(buf[], 0, 1048576) [  10000000] (123.2 , oid=123, id= 2, part= 2, set= 1, row= 1, col= 2,        0,        0) [2]"), r);
		assertTrue(r.contains("    609144 = read(buf[], 0, 1048576) [  78643200] (123.3 "), r);
		// The midpoint lies in part 4, i.e. object 4 at offset 4,600,300.
		assertTrue(r.contains("[  34600300] (123.4 , oid=123, id= 4, part= 4, set= 1, row= 1, col= 4,        0,  4600300) [1]"), r);
		assertTrue(r.endsWith("Completed: 226000000\n"), r);
	}

	@Test
	void readAtEndOfFileKeepsBytesOfEarlierPasses() throws Exception {
		Method read = TestStripeReader.class.getDeclaredMethod("read", byte[].class, int.class, int.class, Object.class,
				long.class, int.class, long.class, int.class, int.class, int.class, long.class);
		read.setAccessible(true);
		// The private read is reached by reflection, and the static file offset is set by hand
		// first.
		TestStripeReader._fileOffset = 95;
		// 100-byte file, 10-byte parts: 5 bytes are left, then the second pass finds none.
		int n = (Integer) capture2(() -> read.invoke(null, new byte[20], 0, 20, "x", 100L, 10, 30L, 5, 3, 15, 150L));
		assertEquals(5, n);
		// The offset advances to 100, the end of the file.
		assertEquals(100, TestStripeReader._fileOffset);
		n = (Integer) capture2(() -> read.invoke(null, new byte[20], 0, 20, "x", 100L, 10, 30L, 5, 3, 15, 150L));
		// Once at the end, the next read returns -1.
		assertEquals(-1, n);
	}

	interface Call {
		Object call() throws Exception;
	}

	/**
	 * Runnable cannot throw checked exceptions, so the call's result or exception is held and the
	 * exception is rethrown after capture.
	 */
	private static Object capture2(Call c) throws Exception {
		Object[] res = new Object[1];
		Exception[] err = new Exception[1];
		capture(() -> {
			try {
				res[0] = c.call();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) throw err[0];
		return res[0];
	}
}
