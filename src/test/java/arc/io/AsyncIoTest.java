/*
 * Moves data through AsyncIoPool and AsyncIoRequestQueue. In the pool test, an AsyncIO taken from
 * the pool copies a random buffer in requests of 1000 bytes from a producer to a consumer. Then
 * the AsyncIO is released to the pool and taken back, and a failing producer shows the error
 * reaching waitToComplete. A second test checks that a worker whose completion and failure
 * handlers both throw leaves the queue with zero threads.
 */
package arc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.utils.BufferPool;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * AsyncIoPool producing and consuming through pooled buffers.
 */
class AsyncIoTest {

	@Test
	void produceAndConsumeThroughPool() throws Throwable {
		byte[] src = new byte[10000];
		// The fixed seed 2 makes the data the same on every run.
		new Random(2).nextBytes(src);
		byte[] dst = new byte[src.length];
		// Buffers are 1024 bytes, large enough for one 1000-byte request.
		AsyncIoPool pool = new AsyncIoPool("async-test", new BufferPool(1024, 4), 2);

		AsyncIO io = pool.get();
		// Producers hand over at most 300 bytes at a time.
		AsyncIO.Producer p = (off, b, len) -> {
			int n = Math.min(len, 300);
			System.arraycopy(src, (int) off, b, 0, n);
			return n;
		};
		AsyncIO.Consumer c = (off, b, len) -> {
			System.arraycopy(b, 0, dst, (int) off, len);
			return len;
		};
		// Ten requests cover the 10,000 bytes; total() is expected to sum the bytes of all of
		// them.
		for (int off = 0; off < src.length; off += 1000) {
			io.execute(p, c, off, 1000);
		}
		assertEquals(src.length, io.total());
		assertArrayEquals(src, dst);
		io.release();
		// After release, the pool hands back the same AsyncIO instance.
		assertSame(io, pool.get());

		// A producer that runs dry fails the request, and the error is handed to the waiter.
		io.execute((off, b, len) -> -1, c, 0, 10);
		// A producer returning -1 fails the request, and waitToComplete rethrows that failure to
		// the caller.
		Throwable t = assertThrows(Exception.class, () -> io.waitToComplete());
		assertTrue(t.getMessage().startsWith("Unexpected end of producer data"), t.getMessage());
	}

	@Test
	void failingWorkerIsCountedOffOnce() throws Exception {
		AsyncIoRequestQueue q = new AsyncIoRequestQueue("async-test-queue", 4);
		// Both completed and failed throw, so the worker hits an error while reporting the result
		// and again while reporting that error.
		q.submit(new AsyncIoRequest(null, (off, b, len) -> len, 0, 10, null) {
			@Override
			protected void completed(int size) {
				throw new IllegalStateException("completion failed");
			}

			@Override
			protected void failed(Throwable t) {
				throw new IllegalStateException("failure report failed");
			}
		});
		// Polls for up to two seconds (100 × 20 ms) for the worker thread to be counted off.
		for (int i = 0; i < 100 && q.numberOfThreads() != 0; i++) {
			Thread.sleep(20);
		}
		// The extra wait lets a second count-off show up, which would make the count something
		// other than zero.
		Thread.sleep(100);
		assertEquals(0, q.numberOfThreads());
	}
}
