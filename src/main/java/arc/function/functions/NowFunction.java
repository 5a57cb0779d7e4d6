/*
 * Returns the current system date and time wrapped in a FormattedDate, reading SystemClock afresh
 * each time execute runs.
 */
package arc.function.functions;

import arc.clock.SystemClock;
import arc.dtype.FormattedDate;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class NowFunction extends NamedFunction
{
	public static final String NAME = "now";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NowFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the current time. Example: now()"; }
	};

	public NowFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(0,0);
	}

	public NowFunction() throws Throwable
	{
		// Passes null for the argument list, so this route takes no arguments and skips
		// checkNumberOfArgs.
		super(FACTORY, null);
	}

	@Override
	public Object execute() throws Throwable
	{
		// A new value is built per call, so two evaluations of one instance can return different
		// times.
		return new FormattedDate(SystemClock.currentDateAndTime());
	}
}
