package arc.thread;

/**
 *
 * Asynchronous task to be executed in its thread.
 *
 */
public abstract class
	AsynchronousThreadTask
	implements
		Runnable
{
	//################################################################
	//# Abort
	//################################################################

	/**
	 * Indicates whether the task is requested to abort.
	 */
	private boolean _aborted;

	/**
	 * Mark that this task needs to abort.
	 */
	public synchronized void abort() {
		_aborted = true;
	}

	protected synchronized boolean aborted() {
		return _aborted;
	}

	//################################################################
	//# Completion Management
	//################################################################

	private Throwable _error;
	private boolean   _completed;

	public synchronized void waitToComplete()  throws Throwable {
		// A failure is reported even when it happened before this call; the first error seen ends
		// the wait by being rethrown.
		if (_error != null) throw _error;
		while (! _completed) {
			try {
				// Wakes from setCompleted or setError; spurious wakeups and interrupts just loop
				// back to recheck both flags.
				wait();
			}
			catch (Throwable t) {
				// ignore and loop
			}
			if (_error != null) throw _error;
		}
	}

	private synchronized void setCompleted() {
		_completed = true;
		notifyAll();
	}

	private synchronized void setError(Throwable t) {
		_error = t;
		notifyAll();
	}

	//################################################################
	//# Run
	//################################################################

	@Override
	public final void run() {
		try {
			// If doRun throws, _completed is never set, so waiters leave only through the error
			// check.
			doRun();
			setCompleted();
		}
		catch (Throwable t) {
			setError(t);
		}
	}

	/**
	 * Subclasses should poll aborted() themselves; abort() only sets the flag and never interrupts
	 * the thread.
	 */
	protected abstract void doRun();

}
