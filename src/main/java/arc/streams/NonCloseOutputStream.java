package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an output stream so that closing this stream only flushes the underlying one.
 */
public class NonCloseOutputStream extends LongFilterOutputStream {

	public NonCloseOutputStream(OutputStream os) {
		super(os);
	}

	/**
	 * Flushes; the wrapped stream stays open for its owner to close.
	 */
	@Override
	public void close() throws IOException {
		// Pushes buffered data into the wrapped stream. A second close just flushes again.
		flush();
	}
}
