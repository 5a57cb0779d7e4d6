/*
 * Formats text with java.util.Formatter. The first argument supplies the format string, and each
 * later argument becomes a format value in order. A null format yields null. Any formatting error
 * is rethrown as a plain Exception carrying the formatter's message.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Formatter;
import java.util.List;

public class StringFormatFunction extends NamedFunction {
	public static final String NAME = "string.format";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new StringFormatFunction(args);
		}
		@Override
		public String name() {
			return StringFormatFunction.NAME;
		}
		@Override
		public String description() {
			return "Formats a string using the Java Formatter (simpler to sprintf). Example: "+StringFormatFunction.NAME+"(format,[args]) and "+StringFormatFunction.NAME+"('This is a number: %d',20)";
		}
	};
	
	
	public StringFormatFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		// The format string is required, and there is no practical upper bound on how many values
		// follow it.
		checkNumberOfArgs(1, Integer.MAX_VALUE);
	}
	
	@Override
	public Object execute() throws Throwable {
		Object value = argument(0);
		if (value == null) {
			return null;
		}
		// Argument i of the function fills slot i-1, so string.format('%s-%d','a',3) builds
		// {"a",3} and returns "a-3".
		Object[] args = new Object[numberOfArgs()-1];
		int i, ii;
		for (ii=0, i=1; i<numberOfArgs(); i++) {
			args[ii++] = argument(i);
		}
		Formatter formatter = new Formatter();
		try {
			try {
				formatter.format(value.toString(), args);
			} catch (Throwable t) {
				throw new Exception("string.format: failed to format: "+t.getMessage());
			}
			return formatter.toString();
		} finally {
			// Closing in finally releases the formatter whether formatting succeeded or threw.
			formatter.close();
		}
	}
	
}
