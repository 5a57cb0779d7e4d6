package arc.streams;

import java.nio.charset.StandardCharsets;

/**
 * An in-memory output stream whose contents are read back as a UTF-8 string.
 */
public class StringOutputStream extends ByteOutputStream {

	public StringOutputStream() {
		this(-1);
	}

	public StringOutputStream(int capacity) {
		super(capacity);
	}

	/**
	 * The bytes written so far, decoded as UTF-8.
	 */
	public String value() {
		return (new String(data(), 0, size(), StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return (value());
	}
}
