package arc.function;

import arc.function.parser.FunctionCompiler;

public class FunctionFormatter {

	/**
	 * Evaluates the expression with the value bound to the variable result and returns the output
	 * as text; a null value or result gives null.
	 */
	public static String format(String expression, Object value,
			FunctionRegistry functions) throws Throwable {

		if (value == null)
			return null;

		// set up scope with result value
		VariableScope vs = new VariableScope();
		vs.define("result", value);

		// make this the live scope for function execution
		VariableScope ps = VariableScope.setScope(vs);
		try {
			// parse and execute function
			Function f = FunctionCompiler.parse(expression, functions);
			Object o = f.execute();
			if (o == null)
				return null;

			// return object string value
			return o.toString();
		} finally {
			// reset the live scope
			VariableScope.setScope(ps);
		}
	}
}
