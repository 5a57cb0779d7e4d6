package arc.utils;

import java.util.Arrays;

public class ObjectUtil {

	/**
	 * null safe equality: two nulls are equal. Arrays are compared by content.
	 */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return (true);
		}
		if (a == null || b == null) {
			return (false);
		}
		if (a.getClass().isArray() && b.getClass().isArray()) {
			return (Arrays.deepEquals(new Object[] { a }, new Object[] { b }));
		}
		return (a.equals(b));
	}

}
