package arc.utils;

import arc.clock.SystemClock;
import arc.dtype.Fuzzy;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and formats dates. Dates are in the form "dd-MMM-yyyy[ HH:mm[:ss[.SSS]]]", milliseconds
 * since the epoch, one of the symbolic values "now", "today" and "epoch", or an expression
 * "&lt;date&gt; +|- N &lt;sec|min|hour|day|week|month|year&gt;".
 *
 * An instance stands for a range of time, from a lower to an upper bound (inclusive).
 */
public class DateTime {

	public static final String DATE_FORMAT = "dd-MMM-yyyy";
	public static final String DATE_TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	private static final String[] FORMATS_WITH_TIME = { "dd-MMM-yyyy HH:mm:ss.SSS", "dd-MMM-yyyy HH:mm:ss",
			"dd-MMM-yyyy HH:mm" };

	private static final Pattern EXPR = Pattern
			.compile("^(.+?)\\s+([+-])\\s*(\\d+)\\s*(sec|min|hour|day|week|month|year)s?$", Pattern.CASE_INSENSITIVE);

	private static final Pattern MILLISECS = Pattern.compile("^-?\\d+$");

	private long _lower;
	private long _upper;

	/**
	 * A single instant.
	 */
	public DateTime(long time) {
		_lower = time;
		_upper = time;
	}

	public long lowerBoundTime() {
		return (_lower);
	}

	public long upperBoundTime() {
		return (_upper);
	}

	// ------------------------------------------------------------------------
	// Formatting
	// ------------------------------------------------------------------------

	/**
	 * The date as "dd-MMM-yyyy", or "dd-MMM-yyyy HH:mm:ss" with time, in the default time zone.
	 */
	public static String string(Date d, boolean withTime) {
		if (d == null) {
			return (null);
		}
		SimpleDateFormat df = new SimpleDateFormat(withTime ? DATE_TIME_FORMAT : DATE_FORMAT);
		return (df.format(d));
	}

	public static String currentTimeAsString(boolean withTime) {
		return (string(SystemClock.currentDateAndTime(), withTime));
	}

	/**
	 * The (standard) offset of the zone from GMT, in hours.
	 */
	public static float hoursFromGMT(TimeZone tz) {
		return (tz.getRawOffset() / 3600000.0f);
	}

	/**
	 * Is daylight saving time in force in the zone now?
	 */
	public static boolean isDST(TimeZone tz) {
		return (tz.inDaylightTime(SystemClock.currentDateAndTime()));
	}

	// ------------------------------------------------------------------------
	// Parsing
	// ------------------------------------------------------------------------

	public static Date parse(String v) throws Throwable {
		return (parseDate(v, TimeZone.getDefault()));
	}

	/**
	 * Parses a date, with or without time.
	 */
	public static Date parseDate(String v, TimeZone tz) throws Throwable {
		return (parseDate(v, tz, Fuzzy.MAYBE, true, false));
	}

	public static Date parseDate(String v, TimeZone tz, boolean time, boolean secs, boolean humanAge)
			throws Throwable {
		return (parseDate(v, tz, Fuzzy.booleanValue(time), secs, humanAge));
	}

	/**
	 * Parses a date. When time is NO, any time given is dropped (the start of the day); when
	 * seconds are not wanted, they are dropped. With humanAge, a two digit year is taken as the year
	 * between now and 99 years ago.
	 */
	public static Date parseDate(String v, TimeZone tz, Fuzzy time, boolean secs, boolean humanAge)
			throws Throwable {
		if (v == null) {
			throw new Exception("No date given");
		}
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		String s = v.trim();
		if (s.equalsIgnoreCase("now")) {
			return (truncate(SystemClock.currentDateAndTime(), tz, time, secs));
		}
		if (s.equalsIgnoreCase("today")) {
			return (truncate(SystemClock.currentDateAndTime(), tz, Fuzzy.NO, secs));
		}
		if (s.equalsIgnoreCase("epoch")) {
			return (new Date(0));
		}
		if (MILLISECS.matcher(s).matches()) {
			return (truncate(new Date(Long.parseLong(s)), tz, time, secs));
		}
		Date d = parseExpr(s, tz);
		if (d != null) {
			return (truncate(d, tz, time, secs));
		}

		if (!time.no()) {
			for (String f : FORMATS_WITH_TIME) {
				d = parseExact(new SimpleDateFormat(f, Locale.ENGLISH), s, tz, humanAge);
				if (d == null) {
					d = parseExact(new SimpleDateFormat(f), s, tz, humanAge);
				}
				if (d != null) {
					return (truncate(d, tz, time, secs));
				}
			}
		}
		d = parseExact(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH), s, tz, humanAge);
		if (d == null) {
			d = parseExact(new SimpleDateFormat(DATE_FORMAT), s, tz, humanAge);
		}
		if (d == null && time.no()) {
			// A time given to a date only value is dropped.
			for (String f : FORMATS_WITH_TIME) {
				d = parseExact(new SimpleDateFormat(f, Locale.ENGLISH), s, tz, humanAge);
				if (d != null) {
					d = truncate(d, tz, time, secs);
					break;
				}
			}
		}
		if (d == null) {
			throw new Exception("Invalid date: '" + v + "'. Expected a date in the form 'DD-MMM-YYYY' or 'DD-MMM-YYYY HH:MM:SS'");
		}
		return (d);
	}

	/**
	 * Parses with the given format, which must take up the whole text.
	 */
	public static Date parseDate(DateFormat df, String v, TimeZone tz, boolean time, boolean secs) throws Throwable {
		if (tz != null) {
			df.setTimeZone(tz);
		}
		df.setLenient(false);
		ParsePosition pp = new ParsePosition(0);
		String s = v.trim();
		Date d = df.parse(s, pp);
		if (d == null || pp.getIndex() != s.length()) {
			throw new Exception("Invalid date: '" + v + "'");
		}
		return (truncate(d, tz == null ? df.getTimeZone() : tz, Fuzzy.booleanValue(time), secs));
	}

	public static Date parseDate(SimpleDateFormat df, String v, TimeZone tz, Fuzzy time) throws Throwable {
		return (parseDate((DateFormat) df, v, tz, !time.no(), true));
	}

	/**
	 * Parses "&lt;date&gt; +|- N &lt;unit&gt;" where unit is one of sec, min, hour, day, week, month or year
	 * (an 's' may follow). Returns null when the text is not such an expression.
	 */
	public static Date parseExpr(String v, TimeZone tz) throws Throwable {
		if (v == null) {
			return (null);
		}
		Matcher m = EXPR.matcher(v.trim());
		if (!m.matches()) {
			return (null);
		}
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		Date base = parseDate(m.group(1), tz);
		int n = Integer.parseInt(m.group(3));
		if (m.group(2).equals("-")) {
			n = -n;
		}
		Calendar c = Calendar.getInstance(tz);
		c.setTime(base);
		String unit = m.group(4).toLowerCase();
		switch (unit) {
		case "sec":
			c.add(Calendar.SECOND, n);
			break;
		case "min":
			c.add(Calendar.MINUTE, n);
			break;
		case "hour":
			c.add(Calendar.HOUR_OF_DAY, n);
			break;
		case "day":
			c.add(Calendar.DAY_OF_MONTH, n);
			break;
		case "week":
			c.add(Calendar.WEEK_OF_YEAR, n);
			break;
		case "month":
			c.add(Calendar.MONTH, n);
			break;
		default:
			c.add(Calendar.YEAR, n);
		}
		return (c.getTime());
	}

	private static Date parseExact(SimpleDateFormat df, String s, TimeZone tz, boolean humanAge) {
		df.setTimeZone(tz);
		df.setLenient(false);
		if (humanAge) {
			// Two digit years fall between now and 99 years ago.
			Calendar c = Calendar.getInstance(tz);
			c.setTime(SystemClock.currentDateAndTime());
			c.add(Calendar.YEAR, -99);
			df.set2DigitYearStart(c.getTime());
			df.applyPattern(df.toPattern().replace("yyyy", "yy"));
		}
		ParsePosition pp = new ParsePosition(0);
		Date d = df.parse(s, pp);
		if (d == null || pp.getIndex() != s.length()) {
			return (null);
		}
		return (d);
	}

	/**
	 * Drops the time (time NO) or the seconds and milliseconds (secs false).
	 */
	private static Date truncate(Date d, TimeZone tz, Fuzzy time, boolean secs) {
		if (!time.no() && secs) {
			return (d);
		}
		Calendar c = Calendar.getInstance(tz);
		c.setTime(d);
		if (time.no()) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
		}
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (c.getTime());
	}

}
