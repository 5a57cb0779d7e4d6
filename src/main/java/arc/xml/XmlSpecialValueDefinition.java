/*
 * Pairs a value with a description; equality and hash cover both fields, while matches checks only
 * the value, ignoring case.
 */
package arc.xml;

import arc.utils.StringUtil;

/**
	XML Value Definition.
 */

public class XmlSpecialValueDefinition {
	private String _value;
	private String _description;

	public XmlSpecialValueDefinition(String value, String description) {
		_value = value;
		_description = description;
	}

	public String value() {
		return _value;
	}


	public String description() {
		return _description;
	}


	// Test for equality
	public boolean equals(Object o) {
		// The cast selects the typed overload below, so both equals methods apply the same
		// two-field comparison.
		if (o instanceof XmlSpecialValueDefinition)
			return equals((XmlSpecialValueDefinition)o);
		else
			return false;
	}


	public int hashCode() {
		// The value's hash becomes h, then the result is 31*h plus the description's hash; a null
		// field contributes 0.
		int h = (_value == null) ? 0 : _value.hashCode();
		return 31 * h + ((_description == null) ? 0 : _description.hashCode());
	}


	public boolean equals(XmlSpecialValueDefinition o) {
		if (! StringUtil.equals(_value, o._value))
			return false;

		if (! StringUtil.equals(_description, o._description))
			return false;

		return true;
	}


	/**
	 * Unlike equals, the description is ignored and case does not count: "Abc" matches "aBC".
	 */
	public boolean matches(String value) {
		if (_value.equalsIgnoreCase(value))
			return true;
		else
			return false;
	}


	public String toString() {
		return _value;
	}
}
