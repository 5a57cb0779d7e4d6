/*
 * The first test checks Execution's stack of contexts. push makes a new current context, and a
 * value put in one context is not seen from another. pop runs the tasks queued with executeAtEnd
 * and brings back the previous context. The second test profiles a thread spinning in spin and
 * checks that the analysis and its XML description name that method. The static _stop flag is how
 * the test ends the spinning thread.
 */
package arc.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.thread.profile.ThreadProfileAnalysis;
import arc.thread.profile.ThreadProfiler;
import arc.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Thread execution contexts and the thread profiler.
 */
class ExecutionAndProfilingTest {

	@Test
	void executionPushPutPop() throws Throwable {
		// Precondition: nothing is pushed on this thread when the test starts.
		assertNull(Execution.current());
		List<String> done = new ArrayList<>();
		Execution.push();
		Execution outer = Execution.current();
		outer.put("k", "outer");
		outer.executeAtEnd(() -> done.add("outer"));

		Execution.push();
		Execution inner = Execution.current();
		assertNull(inner.get("k"));
		inner.put("k", "inner");
		inner.executeAtEnd(() -> done.add("inner saw " + Execution.current().get("k")));
		Execution.pop();

		// The inner task recorded "outer" although inner had put "inner". So by the time pop runs
		// end tasks, current() already returns the outer context.
		assertEquals(List.of("inner saw outer"), done);
		assertSame(outer, Execution.current());
		assertEquals("outer", outer.get("k"));
		Execution.pop();
		assertEquals(List.of("inner saw outer", "outer"), done);
		assertNull(Execution.current());
		// Popping with nothing pushed is ignored.
		Execution.pop();
	}

	/**
	 * volatile makes the write in finally visible to the spinning thread; without it the loop
	 * might never see the change and join could hang.
	 */
	static volatile boolean _stop;

	static long spin() {
		long x = 0;
		// The loop keeps the thread runnable throughout, which the RUNNABLE sample check below
		// relies on.
		while (!_stop) {
			x += System.nanoTime() % 7;
		}
		return x;
	}

	@Test
	void profileBusyThread() throws Throwable {
		_stop = false;
		Thread t = new Thread(ExecutionAndProfilingTest::spin, "busy");
		t.start();
		try {
			ThreadProfileAnalysis a = ThreadProfiler.profile(t.getId(), 300);
			assertEquals("busy", a.name());
			assertTrue(a.numberOfSamples() > 0);
			assertTrue(a.states().numberOfSamples("RUNNABLE") > 0);
			// CPU time is checked only when the analysis reports having it.
			if (a.haveCpuTime()) {
				assertTrue(a.totalCpuTime() > 0);
			}
			XmlStringWriter w = new XmlStringWriter();
			w.push("profile");
			a.stackTraces().describe(w, a.numberOfSamples(), 5, 1.0);
			w.pop();
			assertTrue(w.document().contains("ExecutionAndProfilingTest.spin"), w.document());
		} finally {
			// Stop first, then join, so the busy thread does not outlive the test.
			_stop = true;
			t.join();
		}
	}
}
