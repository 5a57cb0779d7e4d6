/*
 * Multiplies two numeric arguments and picks the result type from the operand types. Integer and
 * Long pairs stay integral, a BigDecimal paired with Double, Float, Long or Integer gives a
 * BigDecimal, and everything else falls back to double. Null operands yield 0, while other
 * non-numbers throw AssertionError.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.math.BigDecimal;
import java.util.List;

public class MultiplyFunction extends NamedFunction
{
	public static final String NAME = "multiply";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new MultiplyFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the product of the two values. Example: multiply(numeric1,numeric2)"; }
	};

	public MultiplyFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(2,2);
	}

	public MultiplyFunction(Function a, Function b)
	{
		super(FACTORY, ListUtil.list(a,b));
	}

	@Override
	public Object execute() throws Throwable
	{
		Object a = argument(0);
		Object b = argument(1);
		// Null in either position short-circuits to Integer 0 before any type check.
		if (a==null) return 0;
		if (b==null) return 0;
		if (a instanceof Number)
		{
			Number an = (Number)a;
			if (b instanceof Number)
			{
				Number bn = (Number)b;
				if (an instanceof Long)
				{
					// Long arithmetic wraps on overflow without an error.
					if (bn instanceof Long) return an.longValue()*bn.longValue();
					if (bn instanceof Integer) return an.longValue()*bn.intValue();
				}
				if (an instanceof Integer)
				{
					// Two Integers multiply in int, so 50000*50000 wraps; a Long on either side
					// widens the product to long instead.
					if (bn instanceof Integer) return an.intValue()*bn.intValue();
					if (bn instanceof Long) return an.longValue()*bn.longValue();
				}
				if (an instanceof BigDecimal)
				{
					if (bn instanceof BigDecimal) return ((BigDecimal)an).multiply((BigDecimal)bn);
					// BigDecimal.valueOf goes through the double's decimal string, so a Double 0.1
					// enters as exactly 0.1 rather than its binary expansion.
					if (bn instanceof Double) return ((BigDecimal)an).multiply(BigDecimal.valueOf(((Double)bn).doubleValue()));
					// The float is widened to double first, so 0.1f enters as 0.10000000149011612.
					if (bn instanceof Float) return ((BigDecimal)an).multiply(BigDecimal.valueOf(((Float)bn).floatValue()));
					if (bn instanceof Long) return ((BigDecimal)an).multiply(BigDecimal.valueOf(((Long)bn).longValue()));
					if (bn instanceof Integer) return ((BigDecimal)an).multiply(BigDecimal.valueOf(((Integer)bn).intValue()));
				} else if (bn instanceof BigDecimal)
				{
					// Mirrors the block above for when only the second operand is BigDecimal;
					// pairs such as Integer with Double, or Short with anything, reach the double
					// fallback.
					if (an instanceof Double) return ((BigDecimal)bn).multiply(BigDecimal.valueOf(((Double)an).doubleValue()));
					if (an instanceof Float) return ((BigDecimal)bn).multiply(BigDecimal.valueOf(((Float)an).floatValue()));
					if (an instanceof Long) return ((BigDecimal)bn).multiply(BigDecimal.valueOf(((Long)an).longValue()));
					if (an instanceof Integer) return ((BigDecimal)bn).multiply(BigDecimal.valueOf(((Integer)an).intValue()));
				}
				// For example, multiply(3,2.5) reaches here and gives 7.5 as a Double.
				return an.doubleValue()*bn.doubleValue();
			}
			throw new AssertionError("Multiply: not a number: "+b);
		}
		throw new AssertionError("Multiply: not a number: "+a);
	}
}
