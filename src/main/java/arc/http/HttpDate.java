package arc.http;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * HTTP dates (RFC 1123, e.g. "Sun, 06 Nov 1994 08:49:37 GMT").
 */
public class HttpDate {

	/**
	 * @return The date, or null if the text is null or not a date.
	 */
	public static Date parse(String date) {
		Long ms = parseToMilliSeconds(date);
		return (ms == null ? null : new Date(ms));
	}

	static Long parseToMilliSeconds(String date) {
		if (date == null) {
			return (null);
		}
		// Surrounding spaces are trimmed first. Any failure yields null rather than an exception.
		try {
			return (ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
					.toEpochMilli());
		} catch (Throwable t) {
			return (null);
		}
	}
}
