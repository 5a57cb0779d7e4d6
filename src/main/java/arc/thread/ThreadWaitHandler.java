package arc.thread;

/**
 *
 * Handles the wait state for a thread.
 *
 */
public interface
	ThreadWaitHandler
{
	/**
	 * @return context
	 */
	public Object preWait() throws Throwable;

	/**
	 * @param ctx Context from {@link #preWait}
	 */
	public void postWait(Object ctx) throws Throwable;

}
