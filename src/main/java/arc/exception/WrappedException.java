package arc.exception;

/**
 * Carries a (checked) throwable as an unchecked exception. getCause() gives the wrapped throwable.
 */
public class WrappedException extends RuntimeException {

	/**
	 * The message becomes cause.toString(), or null when the cause is null.
	 */
	public WrappedException(Throwable cause) {
		super(cause);
	}

	public WrappedException(String message, Throwable cause) {
		super(message, cause);
	}

}
