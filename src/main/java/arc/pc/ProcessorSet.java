package arc.pc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named set of threads that run submitted work items through a processor.
 * Submitting blocks while all threads are busy and the queue is full.
 */
public class ProcessorSet<T> {

	private Processor<T> _p;
	private ThreadPoolExecutor _exec;
	private int _pending;
	private Throwable _error;

	public ProcessorSet(final String name, int nbThreads, Processor<T> p) {
		_p = p;
		final AtomicInteger tn = new AtomicInteger();
		// Core and maximum are both nbThreads and the queue holds nbThreads more. With 4 threads,
		// 4 items run and 4 wait, and the 9th submit waits. AbortPolicy makes execute throw rather
		// than block, and submit catches that to wait and retry.
		_exec = new ThreadPoolExecutor(nbThreads, nbThreads, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(nbThreads), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, name + "-" + tn.incrementAndGet());
						t.setDaemon(true);
						return (t);
					}
				}, new ThreadPoolExecutor.AbortPolicy());
	}

	/**
	 * Queues the item, waiting while the set is busy.
	 */
	public void submit(final T item) throws Throwable {
		synchronized (this) {
			// Counted before execute, so waitToComplete cannot return between submit and the item
			// starting.
			_pending++;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					_p.process(item);
				} catch (Throwable t) {
					failed(t);
				} finally {
					done();
				}
			}
		};
		while (true) {
			try {
				_exec.execute(r);
				return;
			} catch (RejectedExecutionException e) {
				if (_exec.isShutdown()) {
					// Never run, so the count taken in submit is given back.
					done();
					throw e;
				}
				// Full: wait for a running item to finish, then try again.
				synchronized (this) {
					// Woken by done() or after 10 ms. A pool thread frees a little after done()
					// notifies, so the timeout makes sure the retry happens.
					wait(10);
				}
			}
		}
	}

	private synchronized void failed(Throwable t) {
		// Only the first error is kept; later ones are dropped.
		if (_error == null) {
			_error = t;
		}
	}

	private synchronized void done() {
		_pending--;
		notifyAll();
	}

	/**
	 * Waits until every submitted item has been processed. The first error an item raised, if
	 * any, is thrown.
	 */
	public synchronized void waitToComplete() throws Throwable {
		while (_pending > 0) {
			wait();
		}
		if (_error != null) {
			Throwable t = _error;
			// Cleared once thrown, so the next waitToComplete starts clean.
			_error = null;
			throw t;
		}
	}

	/**
	 * Stops the threads. Items not yet started are dropped.
	 */
	public void terminate() {
		// shutdownNow returns the queued items, which will never call done(), so they are counted
		// off here. Running items still call done().
		int dropped = _exec.shutdownNow().size();
		synchronized (this) {
			_pending -= dropped;
			notifyAll();
		}
	}
}
