package arc.lifecycle;

/**
 * Something that can be started.
 */
public interface CanBeStarted {

	/**
	 * May throw any Throwable, so callers must handle a failed start.
	 */
	void start() throws Throwable;

}
