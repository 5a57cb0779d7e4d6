/*
 * Checked exception with a fixed message about a missing element context.
 */
package arc.function;

public class MissingElementContextException extends Exception {

	public MissingElementContextException() {
		super("An element context has not been defined for this function.");
	}
}
