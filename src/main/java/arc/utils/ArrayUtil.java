package arc.utils;

public class ArrayUtil {

	/**
	 * null safe length: a null array has length 0.
	 */
	public static int length(Object[] a) {
		if (a == null) {
			return (0);
		}
		return (a.length);
	}

}
