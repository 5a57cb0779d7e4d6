package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an output stream so that closing this stream only flushes the underlying one.
 */
public class NonCloseOutputStream extends OutputStream {

	private OutputStream _os;

	public NonCloseOutputStream(OutputStream os) {
		_os = os;
	}

	@Override
	public void write(int b) throws IOException {
		_os.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		_os.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		_os.flush();
	}

	/**
	 * Flushes; the wrapped stream stays open for its owner to close.
	 */
	@Override
	public void close() throws IOException {
		_os.flush();
	}
}
