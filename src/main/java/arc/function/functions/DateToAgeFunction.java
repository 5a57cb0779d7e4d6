/*
 * Measures how long ago a Date was, in a chosen unit, against SystemClock's current time. Only
 * Date values are converted. Null, any other type and an unknown unit name all give null.
 */
package arc.function.functions;

import arc.clock.SystemClock;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Date;
import java.util.List;

public class DateToAgeFunction extends NamedFunction {

	public static final String NAME = "datetoage";
	public static final String DESCRIPTION = "Convert a date into an age (some time relative to the current date). "
		+ "Usage is datetoage(date,units), where units is one of: "
		+ "[millisecs,secs,minutes,hours,days,weeks,months,years]. "
		+ "Note: 'months' assumes 1/12th of a year (30.4167 days). "
		+ "Example: datetoage(dateparse('12-Jul-2000','dd-MMM-yyyy'),'days')."; 
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DateToAgeFunction(args);
		}
		@Override
		public String name() {
			return NAME;
		}
		@Override
		public String description() {
			return DESCRIPTION;
		}
	};
	
	public DateToAgeFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Takes exactly two arguments: the date and the unit name, which is matched without regard
		// to case.
		checkNumberOfArgs(2, 2);
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		String units = argument(1).toString();
		if (o == null) { return null; }
		else if (o instanceof Date) {
			Date d = (Date) o;
			// The difference is positive for past dates and negative for future ones.
			long dt = SystemClock.currentTimeMillis() - d.getTime();
			// Each unit divides the millisecond difference using long division, which truncates
			// toward zero. A date 3 days 5 hours ago gives 277200000 ms, and 277200000/86400000 =
			// 3 days.
			if (units.equalsIgnoreCase("millisecs")) {
				return dt;
			} else if (units.equalsIgnoreCase("secs")) {
				return dt/1000;
			} else if (units.equalsIgnoreCase("minutes")) {
				return dt/60000;
			} else if (units.equalsIgnoreCase("hours")) {
				return dt/3600000;
			} else if (units.equalsIgnoreCase("days")) {
				return dt/86400000;
			} else if (units.equalsIgnoreCase("weeks")) {
				return dt/604800000;				
			} else if (units.equalsIgnoreCase("months")) {
				// 2628000000 ms is one twelfth of the 365-day year used for "years".
				return dt/2628000000L;
			} else if (units.equalsIgnoreCase("years")) {
				// 31536000000 ms is 365 days.
				return dt/31536000000L;				
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

}
