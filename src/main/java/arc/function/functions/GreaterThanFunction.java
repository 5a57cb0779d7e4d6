/*
 * Tests whether the first argument is strictly greater than the second. During binding it asks the
 * left operand for a greater-than function, or the right operand for a less-than function, since
 * both express the same relation.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CompareUtil;
import arc.utils.ListUtil;

import java.util.List;

public class GreaterThanFunction extends EqualityFunction {

	public static final String NAME = "gt";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new GreaterThanFunction(args);
		}

		public String name() {
			return "gt";
		}

		public String description() {
			return "Returns the true if the first value is greater than the second. Example: gt(object,object)";
		}
	};

	public GreaterThanFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public GreaterThanFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
		Function f = null;
		if ((f = fa.greaterThanFunction(fb)) != null) {
			return f;
		}
		if ((f = fb.lessThanFunction(fa)) != null) {
			return f;
		}
		return null;
	}

	public Object execute() throws Throwable {
		Object a = argument(0);
		Object b = argument(1);
		// Null counts as smaller than any value: gt(null, x) and gt(null, null) are false, while
		// gt(x, null) is true.
		if (a == null) {
			if(b == null) {
				return false;
			}
			return false;
		} else if (b == null) {
			return true;
		}
		// Uses the same chain as EqualsFunction: numeric, then general, then string comparison,
		// where Integer.MIN_VALUE means a comparator gave no answer. Values that no comparator
		// handles are never greater.
		int c = NumericEquality.compare(a, b);
		if (c == Integer.MIN_VALUE) {
			c = CompareUtil.compare(a, b);
			if (c == Integer.MIN_VALUE) {
				c = CompareUtil.compareCastToString(a, b);
				if (c == Integer.MIN_VALUE) {
					return false;
				}
			}
		}
		if (c > 0) {
			return true;
		}
		return false;
	}

}
