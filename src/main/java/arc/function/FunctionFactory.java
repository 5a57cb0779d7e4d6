/*
 * Names and builds functions; name() is the key GlobalFunctionRegistry stores it under.
 */
package arc.function;

import java.util.List;

public interface FunctionFactory {

	String name();

	String description();

	Function create(List<Function> args) throws Throwable;
}
