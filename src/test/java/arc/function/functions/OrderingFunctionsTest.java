/*
 * Checks the ordering functions when either operand is null: null compares below any value and
 * equal to another null.
 */
package arc.function.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import arc.function.GlobalFunctionRegistry;
import arc.function.parser.FunctionCompiler;

import org.junit.jupiter.api.Test;

/**
 * The ordering functions put null below every value.
 */
public class OrderingFunctionsTest {

	private static Object eval(String exp) throws Throwable {
		// Compiles the expression against the global registry and runs it, returning the raw
		// result object.
		return FunctionCompiler.parse(exp, GlobalFunctionRegistry.registry()).execute();
	}

	@Test
	void nullIsBelowEveryValue() throws Throwable {
		assertEquals(false, eval("gt(null(), 1)"));
		assertEquals(true, eval("gt(1, null())"));
		// Two nulls count as equal, so gt is false here while lte is true below.
		assertEquals(false, eval("gt(null(), null())"));
		assertEquals(true, eval("lt(null(), 1)"));
		assertEquals(false, eval("lt(1, null())"));
		assertEquals(true, eval("lte(null(), null())"));
		assertEquals(false, eval("gte(null(), 1)"));
		assertEquals(true, eval("gte(1, null())"));
	}
}
