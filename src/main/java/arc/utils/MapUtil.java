package arc.utils;

import java.util.Map;

public class MapUtil {

	/**
	 * null safe equality of the contents of two maps: two nulls are equal.
	 */
	public static <K, V> boolean equals(Map<K, V> a, Map<K, V> b) {
		if (a == null) {
			return (b == null);
		}
		if (b == null) {
			return (false);
		}
		return (a.equals(b));
	}

}
