/*
 * Converts an epoch-millisecond timestamp, given as a number or a numeric string, into a
 * java.util.Date. Null gives null, and so does any other type, including a Date.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.Date;
import java.util.List;

public class DateFunction extends NamedFunction {

	public static final String NAME = "date";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DateFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a date object representation of a timestamp given as milliseconds since the Unix epoch. Example: date(timestamp)";
		}
	};
	
	public DateFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	public DateFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null) { return null; }
		
		if (o instanceof String) {
			// Long.parseLong accepts only a plain integer, so "1000" becomes one second after the
			// epoch, while "1.5" or "abc" throws NumberFormatException.
			return new Date(Long.parseLong(o.toString()));
		} else if (o instanceof Number) {
			// longValue truncates fractional numbers, so 1500.9 becomes 1500 ms.
			return new Date(((Number)o).longValue());
		} else {
			return null;
		}
	}
	
}
