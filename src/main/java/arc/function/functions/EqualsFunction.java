/*
 * Tests two arguments for equality. During binding it asks the left operand and then the right
 * operand for a specialised equality function.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CompareUtil;
import arc.utils.ListUtil;

import java.util.List;

public class EqualsFunction extends EqualityFunction {

	public static final String NAME = "equals";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new EqualsFunction(args);
		}

		public String name() {
			return "equals";
		}

		public String description() {
			return "Returns true of the two values are equal. Example: equals(object1,object2)";
		}
	};

	public EqualsFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public EqualsFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
		Function f = null;
		if ((f = fa.equalsFunction(fb)) != null) {
			return f;
		}
		if ((f = fb.equalsFunction(fa)) != null) {
			return f;
		}
		return null;
	}

	public Object execute() throws Throwable {
		Object a = argument(0);
		Object b = argument(1);
		return equals(a, b);
	}

	/**
	 * Two nulls are equal, and one null alone is not. Otherwise it tries a numeric comparator,
	 * then a general one, then a string cast. Each returns Integer.MIN_VALUE when it cannot
	 * compare the pair, so the first real result decides. Values that none of them can compare
	 * count as unequal.
	 */
	public static boolean equals(Object a, Object b) {
		if (a == null) {
			if (b == null) {
				return true;
			}
			return false;
		} else if (b == null) {
			return false;
		}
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
		if (c == 0) {
			return true;
		}
		return false;
	}

}
