package arc.http;

/**
 * The Last-Modified header value.
 */
public class HttpLastModifiedDate {

	/**
	 * @return Milliseconds since the epoch, or null if the text is null or not a date.
	 */
	public static Long parseLastModifiedDateToMilliSeconds(String httpDate) {
		// Same rules as HttpDate: trimmed, RFC 1123 only, null on any failure.
		return (HttpDate.parseToMilliSeconds(httpDate));
	}
}
