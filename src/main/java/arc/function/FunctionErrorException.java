/*
 * Checked exception carrying only a message for function errors.
 */
package arc.function;

public class FunctionErrorException extends Exception {

	public FunctionErrorException(String msg) {
		super(msg);
	}
}
