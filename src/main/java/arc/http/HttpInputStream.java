package arc.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of an HTTP message: header lines are read one at a time, and the body follows from
 * stream(). Nothing is read ahead of what is asked for, so the next message on the same
 * connection is left intact.
 */
public class HttpInputStream extends FilterInputStream {

	public HttpInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads a line ending with LF (or CRLF), without the line end.
	 * 
	 * @return The line, or null at end of stream.
	 */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		// Reads the wrapped stream one byte at a time, so no byte past the line end is consumed.
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				int n = sb.length();
				// Only a CR directly before the LF is removed; other CRs stay in the line.
				if (n > 0 && sb.charAt(n - 1) == '\r') {
					sb.setLength(n - 1);
				}
				return (sb.toString());
			}
			// Each byte becomes one char from 0 to 255, so UTF-8 text comes back as its raw bytes.
			sb.append((char) b);
		}
		// A final line without LF is still returned. Null comes only when no bytes were left.
		return (sb.length() == 0 ? null : sb.toString());
	}

	/**
	 * The stream positioned after the lines read so far.
	 */
	public InputStream stream() {
		return (this);
	}
}
