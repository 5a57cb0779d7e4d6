package arc.function;

import arc.function.functions.IdentityFunction;
import arc.function.functions.NullFunction;
import arc.utils.Transform;
import arc.utils.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base class for all named function which receive input arguments
 * 
 */
public abstract class NamedFunction implements Function {

	/**
	 * Its message shows one count when min equals max, or a range, e.g. min 1 and max 3 gives
	 * "1..3".
	 */
	public static class InvalidNumberOfArguments extends Throwable {

		public InvalidNumberOfArguments(String function, int nb, int min,
				int max) {
			super("Function: " + function + ": invalid number of arguments, "
					+ "expected " + numberOfArgs(min, max) + ", found: " + nb);
		}

		private static String numberOfArgs(int min, int max) {

			if (min == max) {
				return String.valueOf(min);
			}

			return min + ".." + max;
		}
	}

	public static class InvalidArgument extends Throwable {

		public InvalidArgument(String function, String expected, String found) {
			super("Function: " + function + ": invalid argument type, "
					+ "expected " + expected + ", found: " + found);
		}
	}

	/**
	 * Create factory for this kind of function
	 */
	private FunctionFactory _ff;

	/**
	 * Input argument functions
	 */
	private List<Function> _args;

	/**
	 * Construct a function with a reference to the function factory used to
	 * create it
	 * 
	 * @param factory
	 *            The factory
	 * @param args
	 *            Optional list of arguments to this function
	 */
	protected NamedFunction(FunctionFactory factory, List<Function> args) {
		_ff = factory;
		_args = args;
	}

	/**
	 * The name of this function
	 */
	public String name() {
		return _ff.name();
	}

	/**
	 * Number of input arguments
	 */
	public int numberOfArgs() {
		if (_args == null) {
			return 0;
		}
		return _args.size();
	}

	/**
	 * List of argument values
	 * 
	 * @return List of arguments
	 */
	public List<Object> arguments() throws Throwable {

		// The first error thrown by an argument is rethrown to callers of this method.
		final Throwable[] err = new Throwable[1];
		List<Object> vals = Transform.transform(_args,
				new Transformer<Function, Object>() {

					@Override
					public Object transform(Function f) {
						try {
							return f.execute();
						} catch (Throwable t) {
							if (err[0] == null) {
								err[0] = t;
							}
							return null;
						}
					}
				});
		if (err[0] != null) {
			throw err[0];
		}
		return vals;
	}

	/**
	 * True if the given argument is constant (typically a string)
	 * 
	 * @param i
	 *            The argument index
	 * @return True if the argument is a literal
	 */
	public boolean isConstant(int i) {

		// A null argument list is reported as index 0 out of bounds, whatever index was asked for.
		if (_args == null) {
			throw new ArrayIndexOutOfBoundsException(0);
		}
		Function a = _args.get(i);
		// Only identity functions count as constants.
		if (a instanceof IdentityFunction) {
			return true;
		}
		return false;
	}

	/**
	 * Set the value of 0-argument
	 * 
	 * @param f
	 *            The argument function
	 */
	public void setArgumentZero(Function f) {

		if (_args == null) {
			return;
		}
		Object a0 = _args.get(0);
		if (a0 == NullFunction.ARG_ZERO) {
			_args.set(0, f);
			return;
		}
		if (a0 instanceof NamedFunction) {
			NamedFunction nf = (NamedFunction) a0;
			nf.setArgumentZero(f);
		} else {
			_args.set(0, f);
		}
	}

	/**
	 * Value of the i'th input argument as a string
	 * 
	 * @param i
	 *            The argument index
	 * @return The argument value as a string
	 */
	public String argumentAsString(int i) throws Throwable {
		Object a = argument(i);
		if (a == null) {
			return null;
		}
		return a.toString();
	}

	/**
	 * Value of the i'th input argument
	 * 
	 * @param i
	 *            The argument index
	 * @return Th argument value as an object
	 */
	public Object argument(int i) throws Throwable {
		if (_args == null) {
			throw new ArrayIndexOutOfBoundsException(0);
		}

		return _args.get(i).execute();

	}

	/**
	 * Value of the i'th input argument as a Long
	 * 
	 * @param i
	 *            The argument index
	 * @return The long argument value
	 */
	public Long argumentAsLong(int i) throws Throwable {
		Object a = argument(i);
		if (a == null) {
			return null;
		}
		if (a instanceof Number) {
			Number n = (Number) a;
			return n.longValue();
		}
		// Non-numeric values are parsed from their text, so e.g. "12" gives 12 and "1.5" throws
		// NumberFormatException.
		return Long.parseLong(a.toString());
	}

	/**
	 * Attempt to bind all the constant function arguments to this function
	 * 
	 * @return The resulting function or this function if it has no arguments
	 */
	protected Function bind() throws Throwable {

		if (_args == null) {
			return this;
		}

		List<Function> args = new ArrayList<Function>(_args.size());
		for (Function fa : _args) {
			if (fa instanceof NamedFunction) {
				NamedFunction nf = (NamedFunction) fa;
				Function bnf = nf.bind();
				args.add(bnf);
			} else {
				args.add(fa);
			}
		}

		return _ff.create(args);
	}

	/**
	 * Visit this function and paths from this function.
	 * 
	 * @param v
	 *            The visitor
	 * @return False if the visitor indicated no more visits, true otherwise
	 */
	public boolean visit(FunctionVisitor v) throws Throwable {

		// The node is visited before its arguments; a false result ends the whole walk.
		if (!v.visit(this)) {
			// visitor indicated "enough, no more visits, please"
			return false;
		}
		if (_args == null) {
			return true;
		}
		// Arguments are visited between push and pop, and the finally block keeps the pair
		// balanced on early return or an exception.
		v.push(this);
		try {
			for (Function fa : _args) {

				if (fa instanceof NamedFunction) {
					NamedFunction nf = (NamedFunction) fa;
					if (!nf.visit(v)) {
						return false;
					}
				} else if (!v.visit(fa)) {
					return false;
				}
			}
			return true;
		} finally {
			v.pop();
		}
	}

	/**
	 * The i'th argument function
	 * 
	 * @param i
	 *            The argument index
	 * @return The argument function
	 */
	protected Function function(int i) {

		if (_args == null) {
			throw new ArrayIndexOutOfBoundsException(0);
		}
		return _args.get(i);
	}

	/**
	 * The i'th argument function, if it is a named function
	 * 
	 * @param i
	 *            The argument index
	 * @return The argument function or null if it is not a named function
	 */
	public NamedFunction namedFunction(int i) {
		Function f = function(i);
		if (f instanceof NamedFunction) {
			return (NamedFunction) f;
		}
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for a
	 * BooleanFunction operator
	 */
	public Function booleanFunction() throws Throwable {
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for an
	 * EqualsFunction operator
	 * 
	 * @param f
	 *            The other function
	 * 
	 * @return A new function or null
	 */
	public Function equalsFunction(Function f) throws Throwable {
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for a
	 * NotEqualsFunction operator
	 * 
	 * @param f
	 *            The other function
	 * 
	 * @return A new function or null
	 */
	public Function notEqualsFunction(Function f) throws Throwable {
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for a
	 * GreaterThanFunction operator
	 * 
	 * @param f
	 *            The other function
	 * 
	 * @return A new function or null
	 */
	public Function greaterThanFunction(Function f) throws Throwable {
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for a
	 * GreaterThanOrEqualFunction operator
	 * 
	 * @param f
	 *            The other function
	 * 
	 * @return A new function or null
	 */
	public Function greaterThanOrEqualsFunction(Function f) throws Throwable {
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for a
	 * LessThanFunction operator
	 * 
	 * @param f
	 *            The other function
	 * 
	 * @return A new function or null
	 */
	public Function lessThanFunction(Function f) throws Throwable {
		return null;
	}

	/**
	 * Optionally specify a function that can be used as a replacement for a
	 * LessThanOrEqualFunction operator
	 * 
	 * @param f
	 *            The other function
	 * 
	 * @return A new function or null
	 */
	public Function lessThanOrEqualsFunction(Function f) throws Throwable {
		return null;
	}

	/**
	 * Check the minimum and maximum allowed arguments.
	 * 
	 * @param min
	 *            Minimum number of arguments allowed
	 * @param max
	 *            Maximum number of arguments allowed
	 * @throws Throwable
	 *             Thrown if number of arguments is outside the min-max range
	 */
	protected void checkNumberOfArgs(int min, int max) throws Throwable {
		// A null argument list counts as zero arguments.
		if (_args == null) {
			if (min == 0) {
				return;
			}
			throw new InvalidNumberOfArguments(name(), 0, min, max);
		}
		if (_args.size() < min) {
			throw new InvalidNumberOfArguments(name(), _args.size(), min, max);
		}
		if (_args.size() > max) {
			throw new InvalidNumberOfArguments(name(), _args.size(), min, max);
		}
	}

	/**
	 * toString method: creates a string representation of the object
	 * 
	 * @return the String representation
	 */
	@Override
	public String toString() {
		if (_args == null) {
			return name() + "()";
		}
		String s = name() + "(";
		for (int i = 0; i < _args.size(); i++) {
			if (i > 0) {
				s = s + ",";
			}
			s = s + _args.get(i).toString();
		}
		s = s + ")";
		return (s);
	}
}
