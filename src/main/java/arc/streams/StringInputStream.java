package arc.streams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A sized, seekable stream over the bytes of a string.
 */
public class StringInputStream extends LongByteInputStream {

	/**
	 * The string is encoded as UTF-8.
	 */
	public StringInputStream(String s) {
		super(s.getBytes(StandardCharsets.UTF_8));
	}

	public StringInputStream(String s, String charset) throws UnsupportedEncodingException {
		super(s.getBytes(charset));
	}
}
