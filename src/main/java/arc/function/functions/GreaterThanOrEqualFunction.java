/*
 * Implements the gte comparison. bind first asks the left operand's function for its own
 * greater-than-or-equal form, then asks the right operand's function for the mirrored
 * less-than-or-equal form. When neither offers one, execute orders the values with
 * LessThanFunction.compare.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

/**
 * Function named gte, ordering values as "gt" does: numeric, then general, then string comparison,
 * with null below every value.
 */
public class GreaterThanOrEqualFunction extends EqualityFunction {

	public static final String NAME = "gte";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new GreaterThanOrEqualFunction(args);
		}

		public String name() {
			return NAME;
		}

		public String description() {
			return "Returns the true if the first value is greater than or equal to the second. Example: gte(object,object)";
		}
	};

	public GreaterThanOrEqualFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Exactly two arguments are required. The two-function constructor below makes no check,
		// since it always passes two.
		checkNumberOfArgs(2, 2);
	}

	public GreaterThanOrEqualFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
		Function f = null;
		if ((f = fa.greaterThanOrEqualsFunction(fb)) != null) {
			return f;
		}
		// The same test with the operands swapped.
		if ((f = fb.lessThanOrEqualsFunction(fa)) != null) {
			return f;
		}
		return null;
	}

	public Object execute() throws Throwable {
		int c = LessThanFunction.compare(argument(0), argument(1));
		// Integer.MIN_VALUE marks values that cannot be compared, and these give false.
		// compare(null, null) is 0, so gte(null, null) is true.
		return (c != Integer.MIN_VALUE && c >= 0);
	}
}
