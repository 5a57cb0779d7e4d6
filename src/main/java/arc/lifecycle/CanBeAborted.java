package arc.lifecycle;

/**
 * Something that can be aborted.
 */
public interface CanBeAborted {

	enum State {
		ABORTED, NOT_ABORTED, NOT_SUPPORTED
	}

	/**
	 * The returned State says how the abort attempt ended.
	 */
	State abort() throws Throwable;

}
