/*
 * Tests whether the string form of the first argument ends with the string form of the second, and
 * returns false when either argument is null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class EndsWithFunction extends NamedFunction {

	public static final String NAME = "ends-with";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new EndsWithFunction(args);
		}

		public String name() {
			return "ends-with";
		}

		public String description() {
			return "Returns true of the value ends with the second value. Example: ends-with(value,value)";
		}
	};

	public EndsWithFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public Object execute() throws Throwable {
		Object source = argument(0);
		if (source == null) {
			return false;
		}
		Object value = argument(1);
		if (value == null) {
			return false;
		}
		// Both sides are compared as text, so ends-with(120, 20) is true, and an empty second
		// value always matches.
		return source.toString().endsWith(value.toString());
	}

}
