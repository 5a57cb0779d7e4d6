/*
 * Runs background tasks on one shared cached pool whose threads are daemons, so they do not keep
 * the JVM from exiting.
 */
package arc.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A shared pool of (daemon) threads for background tasks.
 */
public class ThreadPool {

	private static final AtomicLong _nb = new AtomicLong();

	private static final ExecutorService _pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public java.lang.Thread newThread(Runnable r) {
			// Thread is this package's Thread, so pool threads can publish an execution stack; the
			// counter numbers them 1, 2, 3 and so on.
			Thread t = new Thread(r, "Thread Pool: " + _nb.incrementAndGet());
			t.setDaemon(true);
			return (t);
		}
	});

	public static void execute(Runnable r) {
		_pool.execute(r);
	}

}
