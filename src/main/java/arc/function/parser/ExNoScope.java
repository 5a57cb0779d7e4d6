package arc.function.parser;

/**
 * Raised when an expression assigns a variable and no variable scope has been set for the thread.
 */
public class ExNoScope extends Throwable {

	/**
	 * Extends Throwable, not Exception, so catch (Exception e) does not catch it.
	 */
	public ExNoScope() {
		super("No variable scope has been set: variables cannot be assigned");
	}
}
