package arc.xml;

import arc.utils.StringUtil;

/**
	XML Value.
 */

public class XmlSpecialValue implements Comparable<XmlSpecialValue> {
	////////////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////////////
	private String _value;

	public XmlSpecialValue(String value) {
		_value = value;
	}

	public String value() {
		return _value;
	}

	////////////////////////////////////////////////////////////////////////
	// java.lang.Object API
	////////////////////////////////////////////////////////////////////////

	/** Returns the hash code of the value.
	 * @return The hash code.
	 */
	public int hashCode() {
		// Case-insensitive, consistent with equals.
		int h = 0;
		for (int i = 0; i < _value.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(_value.charAt(i)));
		return h;
	}


	/** Compare values, ignoring case.
	 * @return True if the values are equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof XmlSpecialValue)
			return StringUtil.equalsIgnoreCase(_value, ((XmlSpecialValue) o)._value);
		else
			return false;
	}


	public String toString() {
		return _value;
	}

	////////////////////////////////////////////////////////////////////////
	// java.lang.Comparable API
	////////////////////////////////////////////////////////////////////////

	public int compareTo(XmlSpecialValue o) {
		// Ordering is case-sensitive, unlike equals.
		return _value.compareTo(o._value);
	}


}
