package arc.utils;

/**
 * A key and its value.
 */
public class KeyValuePair {

	private String _key;
	private String _value;

	public KeyValuePair(String key, String value) {
		_key = key;
		_value = value;
	}

	public String key() {
		return (_key);
	}

	public String value() {
		return (_value);
	}

}
