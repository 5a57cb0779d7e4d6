package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Returns the hour of the day of a date, or a list of hours for a collection of dates.
 */
public class HourFunction extends NamedFunction
{
	public static final String NAME = "hour";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new HourFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the hour of the day (0 to 23) for the supplied date object. Example: hour(date)."; }
	};

	public HourFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// One argument: a date, a number of milliseconds, date text, or a collection of these.
		checkNumberOfArgs(1,1);
	}

	@Override
	public Object execute() throws Throwable
	{
		Object o = argument(0);
		// A collection gives one hour value per element, in iteration order; anything else is
		// passed straight to DateUtil.
		if (o instanceof Collection)
		{
			Collection c = (Collection)o;
			List<Object> rs = new ArrayList<Object>(c.size());
			for(Object oo:c)
			{
				// A null element gives a null entry, so the list keeps one entry per element.
				rs.add(DateUtil.calendarField(oo, Calendar.HOUR_OF_DAY));
			}
			return rs;
		}
		// Hour 0 to 23 in the default time zone; null gives null.
		return DateUtil.calendarField(o, Calendar.HOUR_OF_DAY);
	}
}
