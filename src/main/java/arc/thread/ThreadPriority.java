package arc.thread;

/**
 *
 * Thread priority utility.
 *
 */
public class
	ThreadPriority
{
	//################################################################
	//# Data
	//################################################################

	/**
	 *  Thread whose priority needs to be controlled.
	 */
	private Thread _t;

	/**
	 * Previous thread priority.
	 */
	private int _previous;

	//########################################
	//# Constructor
	//########################################

	/**
	 * Constructor for the current thread.
	 */
	public ThreadPriority() {
		_t = Thread.currentThread();
	}

	//################################################################
	//# All Access
	//################################################################

	/**
	 * Set the current thread to the maximum priority.
	 * @return true if succeeded.
	 */
	public boolean setToMax() {
		return set(Thread.MAX_PRIORITY);
	}

	/**
	 * Set the current thread to the minimum priority.
	 * @return true if succeeded.
	 */
	public boolean setToMin() {
		return set(Thread.MIN_PRIORITY);
	}

	/**
	 * Set the current thread to the priority. Not a guarantee the priority
	 * will be set.
	 * @return true if succeeded.
	 */
	public boolean set(int priority) {
		// Records the priority before each set, so after two sets revert restores the one before
		// the second, not the original.
		_previous = _t.getPriority();

		return setPriorityIfPossible(priority);
	}

	/**
	 * Set the priority of the thread, ignores all exceptions if the
	 * priority cannot be set.
	 */
	private boolean setPriorityIfPossible(int priority) {
		try {
	    	// Values outside MIN_PRIORITY..MAX_PRIORITY, or a refused change, throw here and are
	    	// reported as false.
	    	_t.setPriority(priority);
	    	return true;
		}
		catch (Throwable t) {
			//
			// ignore
			//
		}
		return false;
	}

	/**
	 * Reset the thread to the priority it had before.
	 * @return true if successful.
	 */
	public boolean revert() {
		// Without a prior set, _previous is 0, which is below MIN_PRIORITY, so revert fails and
		// returns false.
		return setPriorityIfPossible(_previous);
	}

}
