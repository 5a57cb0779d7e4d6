/*
 * Takes no arguments and returns Calendar's day-of-week constant for Monday. It uses the
 * Calendar.DAY_OF_WEEK numbering that day.of.week asks for, so a date's weekday can be tested by
 * comparing with this.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.Calendar;
import java.util.List;

public class DayMondayFunction extends NamedFunction {

	public static final String NAME = "day.monday";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DayMondayFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a numberic representation of the day Monday (2). Example: day.monday()";
		}
	};
	
	public DayMondayFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// The factory path allows no arguments, but the one-argument constructor below skips this
		// check.
		checkNumberOfArgs(0,0);
	}

	public DayMondayFunction(Function arg) {
		super(FACTORY, ListUtil.list(arg));
	}

	@Override
	public Object execute() throws Throwable {		
		// Monday follows Sunday, which is 1 in Calendar's numbering.
		return Calendar.MONDAY;
	}
	
}
