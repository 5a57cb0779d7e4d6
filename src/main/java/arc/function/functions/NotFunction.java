/*
 * Returns the logical inverse of the single argument after CastFunction.castToBoolean interprets
 * it, yielding a Boolean.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class NotFunction extends NamedFunction
{
	public static final String NAME = "not";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NotFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns true if the expression is false. E.g. not(expr)"; }
	};

	public NotFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	public NotFunction(Function f)
	{
		super(FACTORY, ListUtil.list(f));
	}

	@Override
	public Object execute() throws Throwable
	{
		Object o = argument(0);
		// Whatever castToBoolean treats as true maps to false here; every other value maps to
		// true.
		if (CastFunction.castToBoolean(o)) return false;
		return true;
	}
}
