/*
 * Takes no arguments and returns Calendar's day-of-week constant for Saturday. This is the highest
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

public class DaySaturdayFunction extends NamedFunction {

	public static final String NAME = "day.saturday";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DaySaturdayFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a numberic representation of the day Saturday (7). Example: day.saturday()";
		}
	};
	
	public DaySaturdayFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// The factory path allows no arguments, but the one-argument constructor below skips this
		// check.
		checkNumberOfArgs(0,0);
	}

	public DaySaturdayFunction(Function arg) {
		super(FACTORY, ListUtil.list(arg));
	}

	@Override
	public Object execute() throws Throwable {		
		// The result is a boxed Integer, not a day name.
		return Calendar.SATURDAY;
	}
	
}
