/*
 * Returns the Calendar.DAY_OF_YEAR number for a date, where 1 January is day 1. With no argument
 * it uses the current moment. A collection is mapped element by element into a new list with the
 * same size and iteration order. Any other value goes straight to DateUtil.calendarField.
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
import java.util.Date;
import java.util.List;

public class DayOfYearFunction extends NamedFunction {

	public static final String NAME = "day.of.year";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DayOfYearFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a numeric representation of the day of the year for the supplied date. Example: day.of.year(), day.of.day(date)";
		}
	};
	
	public DayOfYearFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Takes zero or one argument.
		checkNumberOfArgs(0,1);
	}

	public DayOfYearFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}

	@Override
	public Object execute() throws Throwable {		
		Object o = null;
		// new Date() captures the current instant, so a call with no argument on 1 February asks
		// for day 32.
		if (numberOfArgs() == 0) { o = new Date(); }
		else { o = argument(0); }
		if (o instanceof Collection) {
			Collection c = (Collection)o;
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo : c) {
				rs.add(DateUtil.calendarField(oo, Calendar.DAY_OF_YEAR));
			}
			return rs;
		} else {
			return DateUtil.calendarField(o, Calendar.DAY_OF_YEAR);
		}
	}
	
}
