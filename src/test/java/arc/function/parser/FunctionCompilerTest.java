/*
 * Compiles expression strings with FunctionCompiler.parse against the global function registry and
 * executes them at once. Variables live in the current VariableScope: the before hook installs a
 * fresh scope and keeps the previous one, and the after hook puts it back, so definitions made
 * here do not leak into other tests. The cases cover operators and precedence, string, math and
 * date functions, assignment sequences, the '|' pipe, function objects built directly, and the
 * character positions reported by syntax errors.
 */
package arc.function.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import arc.function.ExSyntaxError;
import arc.function.GlobalFunctionRegistry;
import arc.function.VariableScope;
import arc.function.functions.BetweenFunction;
import arc.function.functions.IdentityFunction;
import arc.function.functions.NullFunction;
import arc.function.functions.VariableSetFunction;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class FunctionCompilerTest {

	private VariableScope _ps;

	@BeforeEach
	void scope() throws Throwable {
		// setScope returns the scope it replaces, which is kept so restore can reinstate it.
		_ps = VariableScope.setScope(new VariableScope());
	}

	@AfterEach
	void restore() throws Throwable {
		// Restoring also undoes the null scope set in reportsErrors.
		VariableScope.setScope(_ps);
	}

	private static Object eval(String exp) throws Throwable {
		return FunctionCompiler.parse(exp, GlobalFunctionRegistry.registry()).execute();
	}

	@Test
	void evaluatesExpressions() throws Throwable {
		// arithmetic and precedence
		assertEquals(7L, eval("1 + 2 * 3"));
		assertEquals(9L, eval("(1 + 2) * 3"));
		// Subtraction is left-associative: (7 - 2) - 1 = 4, not 7 - (2 - 1) = 6.
		assertEquals(4L, eval("7 - 2 - 1"));
		// Integer operands give a Long elsewhere, but division gives a Double: 10 / 4 is 2.5.
		assertEquals(2.5, eval("10 / 4"));
		// Unary minus binds tighter than '+': (-3) + 1 = -2.
		assertEquals(-2L, eval("-3 + 1"));
		// strings
		assertEquals("ABC", eval("uppercase('abc')"));
		assertEquals("abc", eval("lowercase(\"ABC\")"));
		// length returns an Integer, not a Long like the arithmetic results.
		assertEquals(5, eval("length('hello')"));
		// indexof is zero-based, so the first 'l' of "hello" is at 2.
		assertEquals(2, eval("indexof('hello', 'l')"));
		assertEquals(Arrays.asList("a", "b", "c"), eval("split('a/b/c', '/')"));
		assertEquals("a-b-c", eval("join(split('a/b/c', '/'), '-')"));
		// The pipe passes the left value as the first argument, making this the same as
		// join(split(...), '-').
		assertEquals("a-b-c", eval("split('a/b/c', '/') | join('-')"));
		assertEquals(true, eval("ends-with('file.txt', '.txt')"));
		// The escape sequence \t inside a quoted string becomes a tab character.
		assertEquals("a\tb", eval("'a\\tb'"));
		// comparison and logic
		assertEquals(true, eval("1 < 2 && 2 >= 2 && 3 > 2 && 2 <= 2"));
		assertEquals(false, eval("!(1 == 1) || 3 != 3"));
		assertEquals("b", eval("if(1 > 2, 'a', 'b')"));
		// With only two arguments, if returns the second when the condition holds.
		assertEquals("yes", eval("if(isnull(null()), 'yes')"));
		// maths
		assertEquals(4.0, eval("sqrt(16)"));
		assertEquals(3.0, eval("log10(1000)"));
		assertEquals(0.0, eval("log(1)"));
		// dates
		VariableScope.scope().define("d", eval("dateparse('04-11-2011 13:45', 'dd-MM-yyyy HH:mm')"));
		assertEquals(13, eval("hour(d)"));
		// The date is parsed as 4 November, and month gives 10, so months count from zero.
		assertEquals(10, eval("month(d)"));
		assertEquals(2011, eval("year(d)"));
		assertEquals(0L, eval("days.since(now())"));
		// date(0) is the epoch, and more than 19000 days have passed since 1970.
		assertEquals(true, eval("days.since(date(0)) > 19000"));
		assertEquals(true, eval("isdate(d)"));
		assertEquals(false, eval("isdate('not a date')"));
		// variables: assignment, sequences, and names with '.' and '-'
		VariableScope.scope().define("source.name", "a-b.txt");
		// Statements are separated by ';' and the last one gives the result: x = 3, y = 6, then 6
		// + 1 = 7.
		assertEquals(7L, eval("x = 3; y = x * 2; y + 1"));
		// Here a-b is evaluated as the subtraction 5 - 2 = 3.
		assertEquals(3L, eval("a = 5; b = 2; a-b"));
		// source.name is looked up as a single variable name, dots included.
		assertEquals("A-B.TXT", eval("uppercase(source.name)"));
	}

	@Test
	void functionsBuiltInCode() throws Throwable {
		// The stand-in that '|' replaces with the value on its left.
		assertEquals("null()", NullFunction.ARG_ZERO.toString());
		// between(5, 1, 10) holds because 5 lies within the bounds.
		assertEquals(true, new BetweenFunction(new IdentityFunction(5), new IdentityFunction(1), new IdentityFunction(10)).execute());
		// Setting a variable returns the assigned value and defines it in the current scope, where
		// the parser then finds it.
		assertEquals(23, new VariableSetFunction(new IdentityFunction("numCats"), new IdentityFunction(23)).execute());
		assertEquals(23, eval("numCats"));
	}

	@Test
	void reportsErrors() throws Throwable {
		ExSyntaxError e = assertThrows(ExSyntaxError.class, () -> eval("1 + * 2"));
		// Positions are zero-based character offsets: the unexpected '*' in "1 + * 2" is at 4.
		assertEquals(4, e.position());
		e = assertThrows(ExSyntaxError.class, () -> eval("uppercase('a'"));
		// A missing ')' is reported at the end of the 13-character input.
		assertEquals(13, e.position());
		e = assertThrows(ExSyntaxError.class, () -> eval("'abc"));
		// An unterminated string is reported where its quote opens.
		assertEquals(0, e.position());
		e = assertThrows(ExSyntaxError.class, () -> eval("1 2"));
		assertEquals(2, e.position());
		e = assertThrows(ExSyntaxError.class, () -> eval("x | y"));
		// The error is reported at y, the right-hand side of the pipe.
		assertEquals(4, e.position());
		Throwable t = assertThrows(Throwable.class, () -> eval("no-such-function(1)"));
		assertEquals("No such function: no-such-function", t.getMessage());
		assertThrows(ExVariableNotFound.class, () -> eval("undefined.var + 1"));
		VariableScope.setScope(null);
		// With no scope installed, an assignment throws ExNoScope; the after hook restores the
		// saved scope.
		assertThrows(ExNoScope.class, () -> eval("x = 1"));
	}
}
