package arc.http;

import arc.utils.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads HTTP messages from a stream.
 */
public class HttpParser {

	/**
	 * Reads the status line and headers of the next response. The body is read from the returned
	 * message (hasNext() / next()); its method() is the status, e.g. "200 OK".
	 * 
	 * @return The response, or null at end of stream.
	 */
	public static HttpRequest nextResponse(HttpInputStream in) throws Throwable {
		String line;
		// Blank lines before the status line are skipped.
		do {
			line = in.readLine();
			if (line == null) {
				return (null);
			}
		} while (line.length() == 0);

		// HTTP/1.1 200 OK
		int idx = line.indexOf(' ');
		// A status line with no space, such as "HTTP/1.1", is refused.
		if (idx == -1 || !line.startsWith("HTTP/")) {
			throw new Exception("Invalid HTTP response status line: " + line);
		}
		HttpMessage.Version v = HttpMessage.Version.parse(line.substring(0, idx));
		// "HTTP/1.1 200 OK" gives version 1.1 and status "200 OK".
		String status = line.substring(idx + 1).trim();
		List<KeyValuePair> ctrls = readControls(in);
		return (new HttpRequest(Http.HTTP, -1, status, null, v, ctrls, in));
	}

	/**
	 * Reads header lines up to the blank line. A line starting with a space or tab continues the
	 * previous header.
	 */
	private static List<KeyValuePair> readControls(HttpInputStream in) throws Throwable {
		List<KeyValuePair> ctrls = new ArrayList<KeyValuePair>();
		String name = null;
		String value = null;
		String line;
		// Stops at the blank line or at end of stream; a missing blank line is not an error.
		while ((line = in.readLine()) != null && line.length() > 0) {
			// A folded line adds one space and its trimmed text. Before any header, such a line is
			// parsed as a header itself.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
				value += " " + line.trim();
				continue;
			}
			// A header is stored only once all its continuation lines have been seen.
			if (name != null) {
				ctrls.add(new KeyValuePair(name, value));
			}
			int idx = line.indexOf(':');
			if (idx == -1) {
				throw new Exception("Invalid HTTP header line: " + line);
			}
			name = line.substring(0, idx).trim();
			value = line.substring(idx + 1).trim();
		}
		if (name != null) {
			ctrls.add(new KeyValuePair(name, value));
		}
		return (ctrls);
	}
}
