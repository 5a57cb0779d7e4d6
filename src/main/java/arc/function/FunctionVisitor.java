/*
 * Walk callback: push and pop bracket arguments; false from visit stops it.
 */
package arc.function;

public interface FunctionVisitor {

	void push(Function function) throws Throwable;

	boolean visit(Function function) throws Throwable;

	void pop();
}
