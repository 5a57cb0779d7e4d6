/*
 * Checks that FunctionFormatter.format evaluates an expression with the given value available as
 * "result", returning the result as a string or null. It also checks that the caller's
 * VariableScope is the current scope again after the call.
 */
package arc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class FunctionFormatterTest {

	@Test
	void formatsValueThroughExpression() throws Throwable {
		FunctionRegistry r = GlobalFunctionRegistry.registry();
		// Numbers and strings combine with "+" into one string: "report" becomes "REPORT", then
		// "-" and 7 are appended.
		assertEquals("REPORT-7", FunctionFormatter.format("uppercase(result) + '-' + 7", "report", r));
		// 25 / 2 gives "12.5", so the division keeps the fraction rather than truncating to 12.
		assertEquals("12.5", FunctionFormatter.format("result / 2", 25, r));
		// A null value gives a null result rather than a string such as "null".
		assertNull(FunctionFormatter.format("uppercase(result)", null, r));
		assertNull(FunctionFormatter.format("null()", "x", r));
		// The caller's scope is put back afterwards.
		VariableScope vs = new VariableScope();
		// setScope returns the previous scope, which the finally block puts back.
		VariableScope ps = VariableScope.setScope(vs);
		try {
			FunctionFormatter.format("result", "x", r);
			assertEquals(vs, VariableScope.scope());
		} finally {
			VariableScope.setScope(ps);
		}
	}
}
