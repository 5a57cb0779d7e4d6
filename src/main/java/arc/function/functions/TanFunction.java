/*
 * Returns the tangent of one numeric argument, taken as radians, as a Double. A null argument
 * gives null, and any non-numeric value gives NaN instead of an error.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class TanFunction extends NamedFunction {
	public static final String NAME = "tan";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new TanFunction(args);
		}
		@Override
		public String name() {
			return TanFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the trigonometric tangent of an angle. Example: "+TanFunction.NAME+"(23.2)";
		}
	};
	
	
	public TanFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}
	
	public TanFunction(Function first, Function second) {
		super(FACTORY, ListUtil.list(first, second));
	}
	
	@Override
	public Object execute() throws Throwable {
		Object value = argument(0);
		if (value == null) {
			return null;
		}
		// Integer, Long and Short all widen to double for Math.tan, so these branches give the
		// same result as the generic Number branch. A Long beyond 2^53 loses precision in that
		// widening.
		if (value instanceof Integer) {
			return Math.tan(((Integer)value).intValue());
		}
		if (value instanceof Long) {
			return Math.tan(((Long)value).longValue());
		}
		if (value instanceof Short) {
			return Math.tan(((Short)value).shortValue());
		}
		if (value instanceof Number) {
			// Covers Double, Float, BigDecimal and any other Number through doubleValue; tan(0)
			// gives 0.0.
			return Math.tan(((Number)value).doubleValue());
		}
		return Double.NaN;
	}
}
