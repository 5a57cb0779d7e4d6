/*
 * Applies UrlEncode to the string form of its single argument, and passes null through as null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.UrlEncode;

import java.util.List;

public class EscapeUriFunction extends NamedFunction {

	public static final String NAME = "escape-uri";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new EscapeUriFunction(args);
		}

		public String name() {
			return "escape-uri";
		}

		public String description() {
			return "Returns the escaped uri value. Example: escape-uri(value)";
		}
	};

	public EscapeUriFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public Object execute() throws Throwable {
		Object value = argument(0);
		if (value == null) {
			return null;
		}
		// Values that are not strings, such as numbers, are encoded through their toString, so any
		// non-null argument is accepted.
		return UrlEncode.encode(value.toString());
	}

}
