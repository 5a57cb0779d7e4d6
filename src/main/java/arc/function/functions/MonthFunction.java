/*
 * Extracts the Calendar month field from a date value, or from each element of a collection, by
 * delegating to DateUtil.calendarField.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.DateUtil;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class MonthFunction extends NamedFunction
{
	public static final String NAME = "month";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new MonthFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns a string representation of the month for the supplied date object. Months are in the range [0,11]. Example: month(date)."; }
	};

	public MonthFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// The list constructor accepts exactly one argument; the single-function constructor does
		// not check.
		checkNumberOfArgs(1,1);
	}

	public MonthFunction(Function a)
	{
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable
	{
		Object o = argument(0);
		if (o instanceof Collection)
		{
			Collection c = (Collection)o;
			// The result list keeps the collection's iteration order and size, one month per
			// element.
			List<Object> rs = new ArrayList<Object>(c.size());
			for(Object oo:c)
			{
				rs.add(DateUtil.calendarField(oo, Calendar.MONTH));
			}
			return rs;
		}
		// Calendar.MONTH is zero-based, so a January date gives 0 and December gives 11.
		return DateUtil.calendarField(o, Calendar.MONTH);
	}
}
