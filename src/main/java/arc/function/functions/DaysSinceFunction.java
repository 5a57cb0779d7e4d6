/*
 * Counts the days from a date to now. DateUtil.date turns the argument into a Date, and
 * DateUtil.daysBetween gives the count. A collection argument gives a list with one count per
 * element, in iteration order.
 */
package arc.function.functions;

import arc.clock.SystemClock;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.DateUtil;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DaysSinceFunction extends NamedFunction {

	public static final String NAME = "days.since";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DaysSinceFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a numeric representation of the number of days elapsed since the supplied date. Example: days.since(date)";
		}
	};
	
	public DaysSinceFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Takes exactly one argument, either a date or a collection of dates.
		checkNumberOfArgs(1,1);
	}

	public DaysSinceFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}

	@Override
	public Object execute() throws Throwable {		
		Object o = argument(0);
		// Read once before any conversion, so every element of a collection is measured against
		// the same instant.
		long now = SystemClock.currentTimeMillis();
		if (o instanceof Collection) {
			Collection c = (Collection)o;
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo : c) {
				Date d = DateUtil.date(oo);
				// getTime is called on the result directly, so this depends on DateUtil.date
				// returning a Date for every element.
				rs.add(DateUtil.daysBetween(d.getTime(), now));
			}
			return rs;
		} else {
			Date d = DateUtil.date(o);
			return DateUtil.daysBetween(d.getTime(), now);
		}
	}
	
}
