package arc.function.parser;

/**
 * Raised when an expression reads a variable that is not defined in the current scope.
 */
public class ExVariableNotFound extends Throwable {

	/**
	 * Extends Throwable, not Exception, so catch (Exception e) does not catch it.
	 */
	public ExVariableNotFound(String var) {
		super("Variable not found: " + var);
	}
}
