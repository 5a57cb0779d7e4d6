/*
 * Returns the arithmetic negation of a single numeric argument, keeping BigDecimal, Double, Float,
 * Long and Integer in their own type and converting other Number types to double.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.math.BigDecimal;
import java.util.List;

public class NegateFunction extends NamedFunction
{
	public static final String NAME = "negate";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NegateFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the negated (negative) value."; }
	};

	public NegateFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	public NegateFunction(Function args)
	{
		super(FACTORY, ListUtil.list(args));
	}
	
	@Override
	public Object execute() throws Throwable
	{
		Object a = argument(0);
		// Null also fails this check, so a null argument throws AssertionError.
		if (!(a instanceof Number)) throw new AssertionError("Negate: not a number: "+a);
		if (a instanceof BigDecimal) return ((BigDecimal)a).negate();
		if (a instanceof Double) return -((Double)a).doubleValue();
		if (a instanceof Float) return -((Float)a).floatValue();
		if (a instanceof Long) return -((Long)a).longValue();
		// Integer.MIN_VALUE negates to itself because int negation wraps; Long.MIN_VALUE behaves
		// the same on the line above.
		if (a instanceof Integer) return -((Integer)a).intValue();
		// Reached by other Number subclasses such as Short or BigInteger, so a Short 5 gives
		// Double -5.0.
		return -((Number)a).doubleValue();
	}
}
