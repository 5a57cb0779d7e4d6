/*
 * Turns its single argument into a date with DateUtil.date and returns the number of days between
 * the current clock time and that date, as computed by DateUtil.daysBetween. A collection argument
 * gives a list holding one count per element, in iteration order.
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

public class DaysUntilFunction extends NamedFunction {

	public static final String NAME = "days.until";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new DaysUntilFunction(args);
		}

		public String name() {
			return NAME;
		}

		public String description() {
			return "Returns a numeric representation of the number of days beteen now and the supplied date. Example: days.until(date)";
		}
	};

	public DaysUntilFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public DaysUntilFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	public Object execute() throws Throwable {
		Object o = argument(0);
		Date d = null;
		// Read once before the loop, so every element of a collection is measured from the same
		// instant and not from a clock that moves on while the loop runs.
		long now = SystemClock.currentTimeMillis();
		if (o instanceof Collection) {
			Collection c = (Collection) o;
			List<Object> rs = new ArrayList(c.size());
			for (Object oo : c) {
				d = DateUtil.date(oo);
				rs.add(DateUtil.daysBetween(now, d.getTime()));
			}
			return rs;
		} else {
			d = DateUtil.date(o);
			return DateUtil.daysBetween(now, d.getTime());
		}
	}

}
