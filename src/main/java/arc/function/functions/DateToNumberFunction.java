/*
 * Returns a Date's milliseconds since the Unix epoch as a Long. Any other input gives null,
 * including numbers and date strings, so strings have to pass through dateparse first.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Date;
import java.util.List;

public class DateToNumberFunction extends NamedFunction {

	public static final String NAME = "datetonumber";
	public static final String DESCRIPTION = "Convert a date into a long integer. "
		+ "Example: datetonumber(dateparse('12-Jul-2000','dd-MMM-yyyy'))."
		+ " Note this function does not attempt to parse date strings."; 
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DateToNumberFunction(args);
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
	
	public DateToNumberFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Takes exactly one argument, the date.
		checkNumberOfArgs(1, 1);
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null) { return null; }
		else if (o instanceof Date) {
			Date d = (Date) o;
			// The long is autoboxed, so the result is a Long, and a Date at the epoch gives 0
			// rather than null.
			return d.getTime();
		} else {
			return null;
		}
	}

}
