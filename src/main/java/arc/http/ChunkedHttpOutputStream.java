package arc.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a body with the HTTP chunked transfer coding. Each write is one chunk; close() writes
 * the last (empty) chunk and closes the underlying stream.
 */
public class ChunkedHttpOutputStream extends OutputStream {

	private static final byte[] CRLF = new byte[] { '\r', '\n' };

	private OutputStream _out;
	private boolean _closed = false;

	public ChunkedHttpOutputStream(OutputStream out) {
		_out = out;
	}

	@Override
	public void write(int b) throws IOException {
		// Each single byte becomes its own chunk, carrying 5 framing bytes.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (_closed) {
			throw new IOException("Chunked HTTP output has been closed");
		}
		if (len == 0) {
			// An empty chunk would end the body.
			return;
		}
		// The size is lower-case hex without leading zeros: 300 bytes gives "12c\r\n".
		_out.write((Integer.toHexString(len) + "\r\n").getBytes("US-ASCII"));
		_out.write(b, off, len);
		_out.write(CRLF);
	}

	@Override
	public void flush() throws IOException {
		_out.flush();
	}

	@Override
	public void close() throws IOException {
		// A second close writes nothing, so the terminator is sent once.
		if (_closed) {
			return;
		}
		_closed = true;
		// A zero-size chunk, then an empty trailer section.
		_out.write("0\r\n\r\n".getBytes("US-ASCII"));
		_out.flush();
		_out.close();
	}
}
