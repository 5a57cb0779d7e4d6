package arc.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body sent with the HTTP chunked transfer coding: each chunk is its size in hex, CRLF,
 * the data and CRLF; a chunk of size 0, any trailer lines and a blank line end the body. Nothing
 * past the end of the body is read, and closing leaves the underlying stream open.
 */
public class ChunkedHttpInputStream extends InputStream {

	private HttpInputStream _in;
	private long _remaining = 0; // Bytes left in the current chunk
	private boolean _eos = false;
	/**
	 * No CRLF comes before the first size line; each later size line follows the CRLF that ends
	 * the previous chunk's data.
	 */
	private boolean _first = true;

	public ChunkedHttpInputStream(InputStream in) {
		// Lines and data are read through one HttpInputStream, which reads no further than asked,
		// so bytes after the body stay in the stream.
		_in = new HttpInputStream(in);
	}

	private String readLine() throws IOException {
		String line = _in.readLine();
		// End of stream inside the framing is an error, never a normal end of body.
		if (line == null) {
			throw new IOException("Unexpected end of chunked HTTP data");
		}
		return (line);
	}

	/**
	 * Moves to the next chunk if the current one is used up.
	 * 
	 * @return False at the end of the body.
	 */
	private boolean nextChunk() throws IOException {
		if (_eos) {
			return (false);
		}
		if (_remaining > 0) {
			return (true);
		}
		if (!_first) {
			// The CRLF ending the previous chunk's data.
			if (readLine().length() != 0) {
				throw new IOException("Invalid chunked HTTP data: missing CRLF after chunk");
			}
		}
		_first = false;
		String line = readLine();
		// A chunk extension after ';' is dropped: "1a;name=v" gives size 26.
		int idx = line.indexOf(';');
		if (idx != -1) {
			line = line.substring(0, idx);
		}
		try {
			_remaining = Long.parseLong(line.trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid chunked HTTP data: bad chunk size '" + line + "'");
		}
		// Long.parseLong accepts a leading minus, so "-5" parses and is refused here. A size above
		// Long.MAX_VALUE fails the parse instead.
		if (_remaining < 0) {
			throw new IOException("Invalid chunked HTTP data: bad chunk size '" + line + "'");
		}
		if (_remaining == 0) {
			// Trailers, up to the blank line.
			while (readLine().length() != 0) {
			}
			_eos = true;
			return (false);
		}
		return (true);
	}

	@Override
	public int read() throws IOException {
		if (!nextChunk()) {
			return (-1);
		}
		int b = _in.read();
		if (b == -1) {
			throw new IOException("Unexpected end of chunked HTTP data");
		}
		_remaining--;
		// At the end of a chunk, read on to the next chunk's size, so the end of the body (the 0
		// chunk, any trailers and the blank line) is read with its last byte.
		nextChunk();
		return (b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length request returns 0 even at the end of the body.
		if (len == 0) {
			return (0);
		}
		if (!nextChunk()) {
			return (-1);
		}
		// The cast cannot overflow because the minimum never exceeds len. No read goes past the
		// current chunk into its closing CRLF.
		int n = _in.read(b, off, (int) Math.min(len, _remaining));
		if (n == -1) {
			throw new IOException("Unexpected end of chunked HTTP data");
		}
		_remaining -= n;
		nextChunk();
		return (n);
	}

	@Override
	public int available() throws IOException {
		if (_eos) {
			return (0);
		}
		// Limited to the current chunk, since bytes past it include framing.
		return ((int) Math.min(_remaining, _in.available()));
	}

	@Override
	public void close() throws IOException {
		// Later reads return -1. The rest of the body stays unread and _in is not closed.
		_eos = true;
	}
}
