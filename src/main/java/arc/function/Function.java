/*
 * Evaluates one node of a function expression; execute may throw any Throwable.
 */
package arc.function;

public interface Function {

	Object execute() throws Throwable;
}
