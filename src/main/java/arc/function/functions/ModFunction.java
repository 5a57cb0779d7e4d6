/*
 * Computes the floating-point remainder of two numeric arguments, giving 0 for null or non-numeric
 * input.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ModFunction extends NamedFunction
{
	public static final String NAME = "mod";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new ModFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the remainder of numeric_1 devided by numeric_2. Example: mod(12,2)"; }
	};

	public ModFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(2,2);
	}

	public ModFunction(Function a, Function b)
	{
		super(FACTORY, ListUtil.list(a,b));
	}

	@Override
	public Object execute() throws Throwable
	{
		Object a = argument(0);
		Object b = argument(1);
		// A null in either position yields Integer 0 instead of an error, as does any non-Number
		// below.
		if (a==null) return 0;
		if (b==null) return 0;
		if (a instanceof Number)
		{
			Number an = (Number)a;
			if (b instanceof Number)
			{
				Number bn = (Number)b;
				// Both operands are widened to double, so mod(12,5) gives 2.0, mod(-7,3) gives
				// -1.0 (keeping the dividend's sign), and a zero divisor gives NaN.
				return an.doubleValue()%bn.doubleValue();
			}
			return 0;
		}
		return 0;
	}
}
