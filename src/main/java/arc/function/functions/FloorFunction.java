/*
 * Rounds its single numeric argument down to a whole number using Math.floor, which returns a
 * double. Null gives null, and a non-numeric argument gives NaN.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class FloorFunction extends NamedFunction {

	public static final String NAME = "floor";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new FloorFunction(args);
		}

		public String name() {
			return "floor";
		}

		public String description() {
			return "Returns the largest (closest to positive infinity) double value that is less than or equal to the argument and is equal to a mathematical integer. Example: floor(23.2)";
		}
	};

	public FloorFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public FloorFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	public Object execute() throws Throwable {
		Object a = argument(0);
		if (a == null) {
			return null;
		} else if (a instanceof Integer) {
			return Math.floor(((Integer) a).intValue());
		} else if (a instanceof Long) {
			return Math.floor(((Long) a).longValue());
		} else if (a instanceof Short) {
			return Math.floor(((Short) a).shortValue());
		} else if (a instanceof Number) {
			// Other Number types, including BigDecimal, go through doubleValue, so 23.7 gives 23.0
			// and -23.2 gives -24.0.
			return Math.floor(((Number) a).doubleValue());
		} else {
			return Double.NaN;
		}
	}

}
