package arc.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Is the text a date without a time, such as "17-JAN-2005"?
	 */
	public static boolean isDate(String s) {
		return (parses(s, DateTime.DATE_FORMAT));
	}

	/**
	 * Is the text a date with a time, such as "17-JAN-2005 22:40" or "17-JAN-2005 22:40:00"?
	 */
	public static boolean isDateAndTime(String s) {
		return (parses(s, "dd-MMM-yyyy HH:mm:ss.SSS") || parses(s, DateTime.DATE_TIME_FORMAT) || parses(s, "dd-MMM-yyyy HH:mm"));
	}

	private static boolean parses(String s, String format) {
		if (s == null) {
			return (false);
		}
		try {
			DateTime.parseDate(new SimpleDateFormat(format, Locale.ENGLISH), s, TimeZone.getDefault(), true, true);
			return (true);
		} catch (Throwable t) {
			return (false);
		}
	}

}
