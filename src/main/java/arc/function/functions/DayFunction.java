/*
 * Returns the day of the month for a single date argument by asking DateUtil.calendarField for
 * Calendar.DAY_OF_MONTH. How the argument becomes a date, and what null gives, are left to that
 * helper.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.DateUtil;
import arc.utils.ListUtil;

import java.util.Calendar;
import java.util.List;

public class DayFunction extends NamedFunction {

	public static final String NAME = "day";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DayFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a string representation of the day of the month for the supplied date object. Example: day(date)";
		}
	};
	
	public DayFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Takes exactly one argument. Unlike day.of.week, it has no current-date default and no
		// collection handling.
		checkNumberOfArgs(1,1);
	}

	public DayFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}

	@Override
	public Object execute() throws Throwable {		
		return DateUtil.calendarField(argument(0), Calendar.DAY_OF_MONTH);
	}
	
}
