/*
 * Tests a processor set that runs submitted items on a fixed number of threads: work spreads over
 * the threads up to that limit, the first item error is thrown from waitToComplete, and submitting
 * after terminate is rejected.
 */
package arc.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class ProcessorSetTest {

	@Test
	public void itemsRunOnTheThreadsUntilComplete() throws Throwable {
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		AtomicInteger sum = new AtomicInteger();
		// Each call records how many items are running at that moment and keeps the highest count
		// seen.
		ProcessorSet<Integer> ps = new ProcessorSet<Integer>("test", 3, item -> {
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			Thread.sleep(5);
			sum.addAndGet(item);
			running.decrementAndGet();
		});
		for (int i = 1; i <= 40; i++) {
			ps.submit(i);
		}
		ps.waitToComplete();
		// 1 + 2 + … + 40 = 820, so every item ran exactly once.
		assertEquals(820, sum.get());
		// A peak above 1 shows items ran in parallel; a peak of at most 3 shows the thread count
		// was respected.
		assertTrue(most.get() > 1 && most.get() <= 3, "concurrency " + most.get());
		ps.terminate();
	}

	@Test
	public void firstErrorIsThrownByWait() throws Throwable {
		IllegalStateException bad = new IllegalStateException("bad item");
		ProcessorSet<Integer> ps = new ProcessorSet<Integer>("test", 2, item -> {
			if (item == 3) {
				throw bad;
			}
		});
		for (int i = 0; i < 6; i++) {
			ps.submit(i);
		}
		// The first wait throws the very exception the item raised; the second wait returns
		// normally, so the error is reported only once.
		assertSame(bad, assertThrows(IllegalStateException.class, ps::waitToComplete));
		ps.waitToComplete();
		ps.terminate();
		assertThrows(java.util.concurrent.RejectedExecutionException.class, () -> ps.submit(1));
	}
}
