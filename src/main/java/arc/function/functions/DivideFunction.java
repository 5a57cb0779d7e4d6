/*
 * Divides the first numeric argument by the second. It keeps BigDecimal precision when either
 * operand is a BigDecimal and uses double division otherwise. A null operand gives 0, and a
 * non-numeric operand raises an AssertionError.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

public class DivideFunction extends NamedFunction {

	/**
	 * Allows 128 significant digits with HALF_DOWN rounding, so a BigDecimal quotient that does
	 * not terminate, such as 1/3, is rounded instead of throwing ArithmeticException.
	 */
	public static final MathContext MCONTEXT = new MathContext(128,RoundingMode.HALF_DOWN);

	public static final String NAME = "divide";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new DivideFunction(args);
		}

		public String name() {
			return "divide";
		}

		public String description() {
			return "Returns the result of the first value divided by the second. Example: divide(numeric1,numeric2)";
		}
	};

	public DivideFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public DivideFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	public Object execute() throws Throwable {
		Object a = argument(0);
		Object b = argument(1);
		if (a == null) {
			return 0;
		} else if (b == null) {
			return 0;
		} else if (!(a instanceof Number)) {
			throw new AssertionError("Divide: not a number: " + a);
		} else if (!(b instanceof Number)) {
			throw new AssertionError("Divide: not a number: " + b);
		}
		Number an = (Number) a;
		Number bn = (Number) b;
		// The non-BigDecimal side is converted with BigDecimal.valueOf. A Double goes through its
		// canonical string, so 0.1 stays exactly 0.1. A Float is first widened to double, so 0.1f
		// carries its binary error into the result.
		if (an instanceof BigDecimal) {
			if (bn instanceof BigDecimal) {
				return ((BigDecimal) an).divide((BigDecimal) bn,MCONTEXT);
			} else if (bn instanceof Double) {
				return ((BigDecimal) an).divide(BigDecimal.valueOf(((Double) bn).doubleValue()),MCONTEXT);
			} else if (bn instanceof Float) {
				return ((BigDecimal) an).divide(BigDecimal.valueOf(((Float) bn).floatValue()),MCONTEXT);
			} else if (bn instanceof Long) {
				return ((BigDecimal) an).divide(BigDecimal.valueOf(((Long) bn).longValue()),MCONTEXT);
			} else if (bn instanceof Integer) {
				return ((BigDecimal) an).divide(BigDecimal.valueOf(((Integer) bn).intValue()),MCONTEXT);
			}
		} else if (bn instanceof BigDecimal) {
			if (an instanceof Double) {
				return BigDecimal.valueOf(((Double) an).doubleValue()).divide((BigDecimal) bn,MCONTEXT);
			} else if (an instanceof Float) {
				return BigDecimal.valueOf(((Float) an).floatValue()).divide((BigDecimal) bn,MCONTEXT);
			} else if (an instanceof Long) {
				return BigDecimal.valueOf(((Long) an).longValue()).divide((BigDecimal) bn,MCONTEXT);
			} else if (an instanceof Integer) {
				return BigDecimal.valueOf(((Integer) an).intValue()).divide((BigDecimal) bn,MCONTEXT);
			}
		}
		// Reached for every other pairing, including a BigDecimal with a Short or a BigInteger.
		// Here a zero divisor gives Infinity or NaN rather than an exception, for example 1/0
		// gives Infinity.
		return an.doubleValue() / bn.doubleValue();
	}

}
