package arc.utils;

import java.util.Date;

/**
 * Orders two values. Both methods return Integer.MIN_VALUE when the values cannot be ordered,
 * otherwise -1, 0 or 1.
 */
public class CompareUtil {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return (Integer.MIN_VALUE);
		}
		if (a instanceof Number && b instanceof Number) {
			return (Integer.signum(Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())));
		}
		if (a instanceof Date && b instanceof Date) {
			return (Integer.signum(((Date) a).compareTo((Date) b)));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return (Integer.signum(((Comparable) a).compareTo(b)));
		}
		if (b instanceof Comparable && b.getClass().isInstance(a)) {
			return (-Integer.signum(((Comparable) b).compareTo(a)));
		}
		return (Integer.MIN_VALUE);
	}

	/**
	 * Compares the text of the two values.
	 */
	public static int compareCastToString(Object a, Object b) {
		if (a == null || b == null) {
			return (Integer.MIN_VALUE);
		}
		return (Integer.signum(a.toString().compareTo(b.toString())));
	}

}
