/*
 * Evaluates to null whatever its context; the shared ARG_ZERO instance can be reused wherever a
 * null-producing function is needed.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class NullFunction extends NamedFunction
{
	public static final String NAME = "null";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NullFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns a null value. Example: null()"; }
	};

	/**
	 * execute depends on no instance state, so this single instance can be shared.
	 */
	public static final NullFunction ARG_ZERO = new NullFunction();

	public NullFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(0,0);
	}

	public NullFunction()
	{
		super(FACTORY, null);
	}

	@Override
	public Object execute() throws Throwable
	{
		return null;
	}
}
