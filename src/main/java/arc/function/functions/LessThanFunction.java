package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;
import arc.utils.CompareUtil;

import java.util.List;

/**
 * Function named lt, ordering values as "gt" does: numeric, then general, then string comparison,
 * with null below every value.
 */
public class LessThanFunction extends EqualityFunction {

	public static final String NAME = "lt";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new LessThanFunction(args);
		}

		public String name() {
			return NAME;
		}

		public String description() {
			return "Returns the true if the first value is less than the second. Example: lt(object,object)";
		}
	};

	public LessThanFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public LessThanFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	/**
	 * Asks the first operand for its own lt form, then the second for the matching gt form; null
	 * when neither offers one.
	 */
	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
		Function f = null;
		if ((f = fa.lessThanFunction(fb)) != null) {
			return f;
		}
		// The same test with the operands swapped.
		if ((f = fb.greaterThanFunction(fa)) != null) {
			return f;
		}
		return null;
	}

	public Object execute() throws Throwable {
		// compare is shared with lte and gte, so a change to its order changes all three.
		int c = compare(argument(0), argument(1));
		// Incomparable values are never less.
		return (c != Integer.MIN_VALUE && c < 0);
	}

	/**
	 * The order of a and b (negative, 0 or positive), with null below every value, or
	 * Integer.MIN_VALUE when the values cannot be compared.
	 */
	static int compare(Object a, Object b) {
		if (a == null) {
			// Two nulls are equal, so lt(null, null) is false and lte(null, null) is true.
			return (b == null) ? 0 : -1;
		} else if (b == null) {
			return 1;
		}
		// Each comparer returns Integer.MIN_VALUE when it cannot order the pair, which passes the
		// pair on to the next one. String comparison is tried last.
		int c = NumericEquality.compare(a, b);
		if (c == Integer.MIN_VALUE) {
			c = CompareUtil.compare(a, b);
			if (c == Integer.MIN_VALUE) {
				c = CompareUtil.compareCastToString(a, b);
			}
		}
		return c;
	}
}
