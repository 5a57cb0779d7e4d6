package arc.file.sync;

import java.util.LinkedList;

/**
 * The process-wide queue of force requests. A single daemon worker runs them in order. A request
 * for the same channel as the last one still waiting is merged into it.
 */
public class FileChannelForceRequestQueue {

	private static final LinkedList<FileChannelAsyncForce> _queue = new LinkedList<FileChannelAsyncForce>();
	private static Thread _worker = null;
	private static boolean _terminate = false;

	private FileChannelForceRequestQueue() {
	}

	/**
	 * Queues a force request, starting the worker if needed.
	 */
	static void submit(FileChannelAsyncForce af) {
		synchronized (_queue) {
			// Only the very same request object waiting last is merged; a request already taken by
			// the worker, or queued before another one, is queued again.
			if (!_queue.isEmpty() && _queue.getLast() == af) {
				return;
			}
			af.queued();
			_queue.add(af);
			if (_worker == null) {
				startWorker();
			}
			_queue.notifyAll();
		}
	}

	/**
	 * Stops the worker once the requests already queued have run. A later request starts a new
	 * one.
	 */
	public static void terminate() {
		Thread w;
		synchronized (_queue) {
			w = _worker;
			if (w == null) {
				return;
			}
			_terminate = true;
			_queue.notifyAll();
		}
		boolean interrupted = false;
		// Joins until the worker has ended, whatever interrupts arrive; the interrupt status is
		// restored afterwards.
		while (w.isAlive()) {
			try {
				w.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		synchronized (_queue) {
			_terminate = false;
			_worker = null;
			// Requests that came in after the worker's last check would otherwise wait for the
			// next submit.
			if (!_queue.isEmpty()) {
				startWorker();
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private static void startWorker() {
		_worker = new Thread("File channel force request queue") {
			@Override
			public void run() {
				execute();
			}
		};
		// A daemon worker does not keep the JVM running.
		_worker.setDaemon(true);
		_worker.start();
	}

	private static void execute() {
		for (;;) {
			FileChannelAsyncForce af;
			synchronized (_queue) {
				// Interrupts are ignored. The worker returns only when terminate is set and the
				// queue is empty, so queued requests still run.
				while (_queue.isEmpty() && !_terminate) {
					try {
						_queue.wait();
					} catch (InterruptedException e) {
					}
				}
				if (_queue.isEmpty()) {
					return;
				}
				af = _queue.removeFirst();
			}
			// Runs outside the lock, so submit does not block while a force is in progress.
			af.force();
		}
	}
}
