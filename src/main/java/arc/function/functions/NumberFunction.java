/*
 * Converts its one argument to a number: numbers pass through unchanged, null becomes 0, and
 * anything else is parsed from its string form as a double.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class NumberFunction extends NamedFunction
{
	public static final String NAME = "number";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NumberFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns a numeric representation of the value. Example: number(value)"; }
	};

	public NumberFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	public NumberFunction(Function a)
	{
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable
	{
		Object o = argument(0);
		if (o == null) return 0;
		// Keeps the original Number subtype, so an Integer 7 stays an Integer rather than becoming
		// 7.0.
		if (o instanceof Number) return (Number)o;
		// For example, " 3.5 " parses to 3.5 because parseDouble ignores surrounding whitespace,
		// while text such as "abc" throws NumberFormatException.
		return Double.parseDouble(o.toString());
	}
}
