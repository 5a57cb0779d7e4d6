/*
 * Implements isnull, which is true only when its single argument evaluates to null. An empty
 * string or an empty collection gives false.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class IsNullFunction extends NamedFunction
{
	public static final String NAME = "isnull";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new IsNullFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns true if the value is null. Example: isnull(value)"; }
	};

	public IsNullFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// Exactly one argument is needed. The count is checked when the function is created,
		// before execute ever runs.
		checkNumberOfArgs(1,1);
	}

	@Override
	public Object execute() throws Throwable
	{
		return argument(0) == null;
	}
}
