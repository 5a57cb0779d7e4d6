/*
 * Takes no arguments and returns Calendar's day-of-week constant for Sunday. This is the lowest
 * value in the Calendar.DAY_OF_WEEK numbering that day.of.week asks for, so the two can be
 * compared directly.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.Calendar;
import java.util.List;

public class DaySundayFunction extends NamedFunction {

	public static final String NAME = "day.sunday";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DaySundayFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a numberic representation of the day Sunday (1). Example: day.sunday()";
		}
	};
	
	public DaySundayFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// The factory path allows no arguments, but the one-argument constructor below skips this
		// check.
		checkNumberOfArgs(0,0);
	}

	public DaySundayFunction(Function arg) {
		super(FACTORY, ListUtil.list(arg));
	}

	@Override
	public Object execute() throws Throwable {		
		// Calendar's week numbering starts here, at 1.
		return Calendar.SUNDAY;
	}
	
}
