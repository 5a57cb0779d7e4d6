/*
 * Implements lte. bind first asks the left operand's function for its own less-than-or-equal form,
 * then asks the right operand's function for the mirrored greater-than-or-equal form, and returns
 * null when neither offers one. execute otherwise orders the values with LessThanFunction.compare.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

/**
 * Function named lte, ordering values as "gt" does: numeric, then general, then string comparison,
 * with null below every value.
 */
public class LessThanOrEqualFunction extends EqualityFunction {

	public static final String NAME = "lte";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new LessThanOrEqualFunction(args);
		}

		public String name() {
			return NAME;
		}

		public String description() {
			return "Returns the true if the first value is less than or equal to the second. Example: lte(object,object)";
		}
	};

	public LessThanOrEqualFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public LessThanOrEqualFunction(Function a, Function b) {
		// FunctionCompiler uses this constructor for a <= b. It always passes exactly two
		// operands, so no count check is made.
		super(FACTORY, ListUtil.list(a, b));
	}

	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
		Function f = null;
		if ((f = fa.lessThanOrEqualsFunction(fb)) != null) {
			return f;
		}
		// The same test with the operands swapped.
		if ((f = fb.greaterThanOrEqualsFunction(fa)) != null) {
			return f;
		}
		return null;
	}

	public Object execute() throws Throwable {
		int c = LessThanFunction.compare(argument(0), argument(1));
		// Values that cannot be compared give false. Null sorts below every value, so lte(null, 1)
		// is true.
		return (c != Integer.MIN_VALUE && c <= 0);
	}
}
