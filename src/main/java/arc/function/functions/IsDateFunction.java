/*
 * Reports whether a value is a date. A Date instance is accepted at once and null is rejected.
 * Anything else is turned to text and handed to DateType.parseDate.
 */
package arc.function.functions;

import arc.dtype.DateType;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Date;
import java.util.List;

/**
 * Tests whether a value is a date, or text that parses as one.
 */
public class IsDateFunction extends NamedFunction {

	public static final String NAME = "isdate";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IsDateFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns true if the value is a date object or a string that can be parsed as a date. Example: isdate(value)";
		}
	};
	
	public IsDateFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null) { return false; }
		if (o instanceof Date) { return true; }
		// A parse that throws or returns null counts as not a date, so execute returns a boolean
		// and never passes on a parse error.
		try {
			return DateType.parseDate(o.toString()) != null;
		} catch (Throwable t) {
			return false;
		}
	}
	
}
