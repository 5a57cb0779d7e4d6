/*
 * Returns the first argument, or, when that argument is a collection, its first element as given
 * by CollectionUtil.first. Any further arguments are ignored, and an empty argument list gives
 * null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;

import java.util.Collection;
import java.util.List;

public class FirstFunction extends NamedFunction {

	public static final String NAME = "first";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new FirstFunction(args);
		}

		public String name() {
			return "first";
		}

		public String description() {
			return "Returns the first value in a collection. Example: first(values)";
		}
	};

	public FirstFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, Integer.MAX_VALUE);
	}

	public Object execute() throws Throwable {
		List<Object> values = arguments();
		if (CollectionUtil.isEmpty(values)) {
			return null;
		}
		Object o = values.get(0);
		// Unwraps only one level: if the first element is itself a collection, it is returned as
		// it is.
		if (o instanceof Collection) {
			return first((Collection) o);
		}
		return o;
	}

	private Object first(Collection c) {
		return CollectionUtil.first(c);
	}

}
