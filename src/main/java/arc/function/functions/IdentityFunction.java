package arc.function.functions;

import arc.function.Function;

/**
 * A constant: a literal value of an expression, such as a string or a number.
 */
public class IdentityFunction implements Function {

	private Object _value;

	/**
	 * The value may be null and is returned as given.
	 */
	public IdentityFunction(Object value) {
		_value = value;
	}

	@Override
	public Object execute() throws Throwable {
		return (_value);
	}

	/**
	 * Strings are shown quoted, so the text reads back as the literal.
	 */
	@Override
	public String toString() {
		if (_value instanceof String) {
			return ("'" + _value + "'");
		}
		// Null shows as "null", and numbers in their Java string form.
		return (String.valueOf(_value));
	}
}
