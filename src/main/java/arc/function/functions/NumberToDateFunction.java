/*
 * Builds a FormattedDate from a numeric argument via its long value, returning null for null or
 * non-numeric input.
 */
package arc.function.functions;

import arc.dtype.FormattedDate;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class NumberToDateFunction extends NamedFunction
{
	public static final String NAME = "numbertodate";
	public static final String DESCRIPTION = "Convert a long integer into a date. Example: numbertodate(99999999)";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NumberToDateFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return DESCRIPTION; }
	};

	public NumberToDateFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// Exactly one argument is required.
		checkNumberOfArgs(1,1);
	}

	@Override
	public Object execute() throws Throwable
	{
		Object o = argument(0);
		if (o == null) return null;
		if (o instanceof Number)
		{
			Number n = (Number)o;
			// longValue truncates fractions, so 1500.9 becomes 1500 before the date is built;
			// double inputs beyond the long range saturate at its limits.
			Long d = n.longValue();
			return new FormattedDate(d.longValue());
		}
		// Strings are not parsed, so numbertodate("1500") gives null.
		return null;
	}
}
