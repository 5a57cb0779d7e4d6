package arc.function.functions.utils;

import arc.dtype.DateType;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the date functions: a date-like value is a Date, a number of milliseconds since
 * the epoch, or text in a date format known to DateType.
 */
public class DateUtil {

	private static final long MILLISECS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * The value as a date; null gives null.
	 */
	public static Date date(Object o) throws Throwable {
		if (o == null) {
			return null;
		}
		if (o instanceof Date) {
			return (Date) o;
		}
		if (o instanceof Number) {
			// Milliseconds since the epoch. longValue drops any fraction, so 1.9 gives 1 ms.
			return new Date(((Number) o).longValue());
		}
		return DateType.parseDate(o.toString());
	}

	/**
	 * The given Calendar field (e.g. Calendar.MONTH) of the date, in the default time zone; null
	 * gives null.
	 */
	public static Object calendarField(Object o, int field) throws Throwable {
		Date d = date(o);
		if (d == null) {
			return null;
		}
		// Calendar.getInstance uses the default time zone and locale.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(field);
	}

	/**
	 * The number of whole days from one time to another, negative when to is before from.
	 */
	public static long daysBetween(long from, long to) {
		// Each day counts as exactly 24 hours, and the division truncates toward zero: 36 hours
		// gives 1, and minus 36 hours gives -1.
		return ((to - from) / MILLISECS_PER_DAY);
	}
}
