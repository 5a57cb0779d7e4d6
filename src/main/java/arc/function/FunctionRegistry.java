package arc.function;

import java.util.List;

/**
 * An interface through which new functions as well as all built-in functions
 * can be accessed
 * 
 */
public interface FunctionRegistry {

	/**
	 * Returns the function for a name, or null when this registry does not know it.
	 */
	Function create(String name, List<Function> args) throws Throwable;
}
