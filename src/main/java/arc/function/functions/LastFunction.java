/*
 * When the first argument is a collection, returns its last element through CollectionUtil.last.
 * Otherwise returns the first argument itself. Any arguments after the first are accepted but not
 * used.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;

import java.util.Collection;
import java.util.List;

/**
 * Function named last returning the last value of its first argument.
 */
public class LastFunction extends NamedFunction {

	public static final String NAME = "last";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new LastFunction(args);
		}

		public String name() {
			return "last";
		}

		public String description() {
			return "Returns the last value in a collection. Example: last(values)";
		}
	};

	public LastFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, Integer.MAX_VALUE);
	}

	public Object execute() throws Throwable {
		List<Object> values = arguments();
		// An empty argument list gives null before get(0) is reached.
		if (CollectionUtil.isEmpty(values)) {
			return null;
		}
		Object o = values.get(0);
		if (o instanceof Collection) {
			return last((Collection) o);
		}
		// A value that is not a collection is its own last value, so last(5) gives 5.
		return o;
	}

	private Object last(Collection c) {
		return CollectionUtil.last(c);
	}

}
