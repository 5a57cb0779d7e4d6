/*
 * Returns the Calendar.DAY_OF_WEEK number for a date, from 1 for Sunday to 7 for Saturday. With no
 * argument it uses the current moment. A collection argument is mapped element by element into a
 * new list, giving one result per element in iteration order.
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

public class DayOfWeekFunction extends NamedFunction {

	public static final String NAME = "day.of.week";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DayOfWeekFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a numeric representation of the day of the week for the supplied date object. Example: day.of.week(), day.of.week(date)";
		}
	};
	
	public DayOfWeekFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Takes zero or one argument.
		checkNumberOfArgs(0,1);
	}

	public DayOfWeekFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}

	@Override
	public Object execute() throws Throwable {		
		Object o = null;
		// With no argument the date comes from new Date() rather than from SystemClock.
		if (numberOfArgs() == 0) { o = new Date(); }
		else { o = argument(0); }
		if (o instanceof Collection) {
			Collection c = (Collection)o;
			// The list is sized to the collection because exactly one entry is added per element.
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo : c) {
				rs.add(DateUtil.calendarField(oo, Calendar.DAY_OF_WEEK));
			}
			return rs;
		} else {
			return DateUtil.calendarField(o, Calendar.DAY_OF_WEEK);
		}
	}
	
}
