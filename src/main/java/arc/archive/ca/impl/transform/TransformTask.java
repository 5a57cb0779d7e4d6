/*
 * Runs transforms one at a time on a worker thread. execute hands each one over while the task is
 * idle, and run reports it back to the selector on success or failure. This object's monitor
 * guards the hand-off, and terminate ends the loop only once no transform is pending.
 */
package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.utils.AbortCheck;

public class TransformTask implements Runnable {

	private TransformSelector _ts;
	private Transform _t;
	private Chunk _c;
	private AbortCheck _ac;
	private boolean _terminated;

	protected TransformTask(TransformSelector ts, Transform t, Chunk c,
			AbortCheck ac) {

		_ts = ts;
		_t = t;
		_c = c;
		_ac = ac;
		_terminated = false;
	}

	public synchronized boolean execute(Transform t, Chunk c, AbortCheck ac) {

		if (_t != null) {
			return false;
		}

		_t = t;
		_c = c;
		_ac = ac;
		notifyAll();
		return true;
	}

	private synchronized Transform next() {

		while (_t == null) {
			if (_terminated) {
				notifyAll();
				return null;
			}
			try {
				wait();
			}
			catch (Throwable t) {
			}
		}
		return _t;
	}

	private synchronized void finished() {

		_t = null;
		notifyAll();
	}

	public void run() {

		Transform t = next();
		while (t != null) {

			try {
				t.consume(_c, _ac);
				// The selector learns of completion before _t is cleared, so execute still refuses
				// new work during that callback.
				_ts.finished(this);
			}
			catch (Throwable e) {
				_ts.finished(this, e);
			}
			finally {
				finished();
			}

			t = next();
		}
	}

	public synchronized void waitToFinish() {

		while (_t != null) {
			try {
				wait();
			}
			catch (Throwable t) {
			}
		}
	}

	public synchronized void terminate() {

		_terminated = true;
		notifyAll();
	}
}
