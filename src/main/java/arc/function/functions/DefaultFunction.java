/*
 * Falls back to its second argument when the first is null or has an empty string form; otherwise
 * it returns the first argument unchanged.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class DefaultFunction extends NamedFunction {

	public static final String NAME = "default";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new DefaultFunction(args);
		}

		public String name() {
			return "default";
		}

		public String description() {
			return "Returns the provided default if null or no value is supplied. Example: default(value,replacement)";
		}
	};

	public DefaultFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public DefaultFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	public Object execute() throws Throwable {
		Object o = argument(0);
		// The test uses toString, so an empty string, or any object whose text is empty, also
		// triggers the fallback. The replacement is returned as it is, even when it is itself null
		// or empty.
		if(o == null || o.toString().length() == 0) {
			o = argument(1);
		}
		return o;
	}

}
