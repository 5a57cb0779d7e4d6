/*
 * Converts its single argument to text with toString, passing null through as null rather than the
 * string "null".
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class StringFunction extends NamedFunction {
	public static final String NAME = "string";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new StringFunction(args);
		}
		@Override
		public String name() {
			return StringFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns a string representation of the value. Example: "+StringFunction.NAME+"(value)";
		}
	};
	
	
	public StringFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}
	
	@Override
	public Object execute() throws Throwable {
		Object value = argument(0);
		if (value == null) {
			return null;
		}
		// A Number such as 20 becomes "20", and a collection gives its own toString form.
		return value.toString();
	}
	
}
