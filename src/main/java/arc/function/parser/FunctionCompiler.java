package arc.function.parser;

import arc.function.ExSyntaxError;
import arc.function.Function;
import arc.function.FunctionBinder;
import arc.function.FunctionRegistry;
import arc.function.NamedFunction;
import arc.function.functions.AddFunction;
import arc.function.functions.AndFunction;
import arc.function.functions.AssignFunction;
import arc.function.functions.ChainFunction;
import arc.function.functions.DivideFunction;
import arc.function.functions.EqualsFunction;
import arc.function.functions.GreaterThanFunction;
import arc.function.functions.GreaterThanOrEqualFunction;
import arc.function.functions.IdentityFunction;
import arc.function.functions.LessThanFunction;
import arc.function.functions.LessThanOrEqualFunction;
import arc.function.functions.MultiplyFunction;
import arc.function.functions.NegateFunction;
import arc.function.functions.NotEqualsFunction;
import arc.function.functions.NotFunction;
import arc.function.functions.NullFunction;
import arc.function.functions.OrFunction;
import arc.function.functions.ResolveFunction;
import arc.function.functions.SubtractFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Compiles the text of a function expression into a function tree. The language, lowest
 * precedence first:
 * 
 * <pre>
 *   statement ; statement ...      a sequence: each runs in turn, the last gives the result
 *   name = expr                    assignment of a variable in the current scope
 *   expr | f(b, ...)               the value of expr is the first argument: f(expr, b, ...)
 *   a || b                         or
 *   a &amp;&amp; b                         and
 *   a == b, !=, &lt;, &lt;=, &gt;, &gt;=        comparison
 *   a + b, a - b                   add, subtract
 *   a * b, a / b                   multiply, divide
 *   !a, -a                         not, negate
 *   f(a, b, ...)                   a call of a function of the registry (names may hold '.' and '-')
 *   name                           a variable (names may hold '.')
 *   'text', "text", 12, 1.5        literals (quotes take the escapes \n, \t, \r and \x for x)
 *   ( expr )
 * </pre>
 */
public class FunctionCompiler {

	/**
	 * Compiles the expression, creating functions through the registry.
	 * 
	 * @throws ExSyntaxError
	 *             if the text is not an expression, or names a function the registry does not
	 *             have.
	 */
	public static Function parse(String expression, FunctionRegistry registry) throws Throwable {
		FunctionCompiler fc = new FunctionCompiler(expression, registry);
		return fc.program();
	}

	private String _exp;
	private FunctionRegistry _registry;
	private int _pos;

	private FunctionCompiler(String exp, FunctionRegistry registry) {
		_exp = exp;
		_registry = registry;
		_pos = 0;
	}

	/**
	 * Statements are split on ';'. One trailing ';' is allowed, as in "a; b;", but an empty
	 * expression or ";;" is a syntax error because statement() then finds no value.
	 */
	private Function program() throws Throwable {
		List<Function> fs = new ArrayList<Function>();
		do {
			skipWhiteSpace();
			if (atEnd() && !fs.isEmpty()) {
				break;
			}
			fs.add(statement());
		} while (skip(";"));
		skipWhiteSpace();
		if (!atEnd()) {
			// Text left after the last statement, such as ")" or a second value with no operator
			// before it.
			throw error(_pos, "Unexpected '" + _exp.charAt(_pos) + "'", "an operator", ";");
		}
		// A single statement is returned as it is, without a ChainFunction.
		if (fs.size() == 1) {
			return fs.get(0);
		}
		ChainFunction cf = new ChainFunction();
		for (Function f : fs) {
			cf.add(f);
		}
		return (cf);
	}

	private Function statement() throws Throwable {
		int start = _pos;
		String var = name();
		// "=" but not "==", so "a == b" stays a comparison. Otherwise the name is read again as
		// part of the expression.
		if (var != null && peek("=") && !peek("==")) {
			_pos++;
			return new AssignFunction(var, FunctionBinder.bind(expression()));
		}
		_pos = start;
		return FunctionBinder.bind(expression());
	}

	private Function expression() throws Throwable {
		Function f = or();
		// '|' but not '||'. The pipe binds loosest of all operators, so "a + 1 | f(2)" is f(a + 1,
		// 2), and pipes chain left to right.
		while (peek("|") && !peek("||")) {
			_pos++;
			skipWhiteSpace();
			int at = _pos;
			String name = name();
			if (name == null || !peek("(")) {
				throw error(at, "A function call must follow '|'", "name(...)");
			}
			Function g = call(name, at, NullFunction.ARG_ZERO);
			// Only a NamedFunction can take the piped value as argument 0.
			if (!(g instanceof NamedFunction)) {
				throw error(at, "Function " + name + " cannot take a value through '|'");
			}
			((NamedFunction) g).setArgumentZero(f);
			f = g;
		}
		return (f);
	}

	private Function or() throws Throwable {
		Function f = and();
		while (skip("||")) {
			// Binary operators associate to the left: "a || b || c" is or(or(a, b), c).
			f = new OrFunction(f, and());
		}
		return (f);
	}

	private Function and() throws Throwable {
		Function f = comparison();
		while (skip("&&")) {
			f = new AndFunction(f, comparison());
		}
		return (f);
	}

	private Function comparison() throws Throwable {
		Function f = additive();
		while (true) {
			// Two-character operators are tried before '<' and '>', so "<=" is not read as '<'
			// followed by '='. Comparisons chain as well: "a < b < c" compares the result of a < b
			// with c.
			if (skip("==")) {
				f = new EqualsFunction(f, additive());
			} else if (skip("!=")) {
				f = new NotEqualsFunction(f, additive());
			} else if (skip("<=")) {
				f = new LessThanOrEqualFunction(f, additive());
			} else if (skip(">=")) {
				f = new GreaterThanOrEqualFunction(f, additive());
			} else if (skip("<")) {
				f = new LessThanFunction(f, additive());
			} else if (skip(">")) {
				f = new GreaterThanFunction(f, additive());
			} else {
				return (f);
			}
		}
	}

	private Function additive() throws Throwable {
		Function f = multiplicative();
		while (true) {
			if (skip("+")) {
				f = new AddFunction(f, multiplicative());
			} else if (skip("-")) {
				f = new SubtractFunction(f, multiplicative());
			} else {
				return (f);
			}
		}
	}

	private Function multiplicative() throws Throwable {
		Function f = unary();
		while (true) {
			if (skip("*")) {
				f = new MultiplyFunction(f, unary());
			} else if (skip("/")) {
				f = new DivideFunction(f, unary());
			} else {
				return (f);
			}
		}
	}

	private Function unary() throws Throwable {
		// Unary operators nest to the right, "!!a" and "--a" included. Number literals carry no
		// sign, so "-2" is negate(2).
		if (skip("!")) {
			return new NotFunction(unary());
		}
		if (skip("-")) {
			return new NegateFunction(unary());
		}
		return primary();
	}

	private Function primary() throws Throwable {
		skipWhiteSpace();
		int at = _pos;
		if (atEnd()) {
			throw error(at, "Unexpected end of expression", "a value");
		}
		char c = _exp.charAt(at);
		if (c == '(') {
			_pos++;
			Function f = expression();
			expect(")");
			return (f);
		}
		if (c == '\'' || c == '"') {
			return new IdentityFunction(string(c));
		}
		// A number starts with a digit, so ".5" is a syntax error.
		if (Character.isDigit(c)) {
			return new IdentityFunction(number());
		}
		String name = name();
		if (name == null) {
			throw error(at, "Unexpected '" + c + "'", "a value");
		}
		// A name followed by '(' is a call, even with white space between them. A bare name is a
		// variable, read through ResolveFunction.
		if (peek("(")) {
			return call(name, at, null);
		}
		return new ResolveFunction(name);
	}

	/**
	 * The call name(args): the arguments follow the given first argument, if any.
	 */
	private Function call(String name, int at, Function first) throws Throwable {
		expect("(");
		List<Function> args = new ArrayList<Function>();
		if (first != null) {
			args.add(first);
		}
		// "f()" is a call with no arguments, or with only the given first argument. Arguments are
		// full expressions, pipes included, but not assignments.
		if (!skip(")")) {
			do {
				args.add(expression());
			} while (skip(","));
			expect(")");
		}
		// The registry gives null for an unknown name.
		Function f = _registry.create(name, args);
		if (f == null) {
			throw error(at, "Unknown function: " + name);
		}
		return (f);
	}

	/**
	 * A name: a letter or '_', then letters, digits, '_', '.', and '-' before a letter. A '-' is
	 * kept only in the name of a call, so "a-b" is a subtraction and "ends-with(" a call.
	 * 
	 * @return the name, or null if there is none here.
	 */
	private String name() {
		skipWhiteSpace();
		int start = _pos;
		if (atEnd() || !(Character.isLetter(_exp.charAt(start)) || _exp.charAt(start) == '_')) {
			return null;
		}
		int end = start + 1;
		int dash = -1;
		while (end < _exp.length()) {
			char c = _exp.charAt(end);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				end++;
			} else if (c == '-' && end + 1 < _exp.length() && Character.isLetter(_exp.charAt(end + 1))) {
				if (dash == -1) {
					dash = end;
				}
				end++;
			} else {
				break;
			}
		}
		// _pos is moved past the whole name so that peek looks for '(' after it.
		_pos = end;
		// When there is no call, the name is cut at its first '-' and the rest is read as
		// subtraction. "ends-with(x)" keeps "ends-with", while "x-y-z" gives "x".
		if (dash != -1 && !peek("(")) {
			end = dash;
		}
		_pos = end;
		return _exp.substring(start, end);
	}

	private Object number() {
		int start = _pos;
		while (!atEnd() && Character.isDigit(_exp.charAt(_pos))) {
			_pos++;
		}
		// A '.' counts only with a digit after it, so "1." leaves the '.' unread. There is no
		// exponent form.
		if (_pos + 1 < _exp.length() && _exp.charAt(_pos) == '.' && Character.isDigit(_exp.charAt(_pos + 1))) {
			_pos++;
			while (!atEnd() && Character.isDigit(_exp.charAt(_pos))) {
				_pos++;
			}
			return Double.valueOf(_exp.substring(start, _pos));
		}
		String s = _exp.substring(start, _pos);
		try {
			// Up to 9223372036854775807 the value is a Long; "9223372036854775808" and larger
			// become a BigDecimal.
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			// Too large for a long.
			return new BigDecimal(s);
		}
	}

	private String string(char quote) throws Throwable {
		int start = _pos;
		_pos++;
		StringBuilder sb = new StringBuilder();
		while (!atEnd()) {
			char c = _exp.charAt(_pos++);
			if (c == quote) {
				return sb.toString();
			}
			// Any other escaped character stands for itself, so \' gives a quote and \\ a
			// backslash. A backslash as the last character is kept, and the string is then
			// unterminated.
			if (c == '\\' && !atEnd()) {
				c = _exp.charAt(_pos++);
				if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'r') {
					c = '\r';
				}
			}
			sb.append(c);
		}
		// The error points at the opening quote.
		throw error(start, "Unterminated string", String.valueOf(quote));
	}

	private void expect(String s) throws Throwable {
		if (!skip(s)) {
			throw error(_pos, atEnd() ? "Unexpected end of expression" : "Unexpected '" + _exp.charAt(_pos) + "'", s);
		}
	}

	/**
	 * Consumes s if it comes next.
	 */
	private boolean skip(String s) {
		if (peek(s)) {
			_pos += s.length();
			return true;
		}
		return false;
	}

	/**
	 * True if s comes next, after any white space.
	 */
	private boolean peek(String s) {
		// peek moves _pos past white space, so callers may rely on it having been skipped.
		skipWhiteSpace();
		return _exp.startsWith(s, _pos);
	}

	private void skipWhiteSpace() {
		while (!atEnd() && Character.isWhitespace(_exp.charAt(_pos))) {
			_pos++;
		}
	}

	private boolean atEnd() {
		return _pos >= _exp.length();
	}

	private ExSyntaxError error(int pos, String msg, String... expected) {
		// The expected alternatives are null when none are given.
		Vector<String> ev = null;
		if (expected.length > 0) {
			ev = new Vector<String>();
			for (String e : expected) {
				ev.add(e);
			}
		}
		return new ExSyntaxError(_exp, pos, ev, msg);
	}
}
