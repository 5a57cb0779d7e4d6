package arc.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose length is unknown. The position counts the bytes read or skipped, and seeking
 * is forward only, by skipping.
 */
public class UnsizedInputStream extends LongInputStream {

	private InputStream _in;
	private long _pos;

	public UnsizedInputStream(InputStream in) {
		_in = in;
		_pos = 0;
	}

	@Override
	public boolean isSizedStream() {
		return (false);
	}

	@Override
	public long remaining() {
		return (-1);
	}

	@Override
	public long length() {
		return (-1);
	}

	@Override
	public int available() throws IOException {
		if (_in == null) {
			return (0);
		}
		return (_in.available());
	}

	@Override
	public long position() throws IOException {
		return (_pos);
	}

	/**
	 * Skips forward to pos. Returns the position reached, which is short of pos if the stream
	 * ends first.
	 */
	@Override
	public long seek(long pos) throws IOException {
		if (pos < _pos) {
			throw new IOException("Cannot seek backwards in an unsized stream from " + _pos + " to " + pos);
		}
		skipTo(pos);
		return (_pos);
	}

	private void skipTo(long pos) throws IOException {
		while (_pos < pos) {
			if (skip(pos - _pos) > 0) {
				continue;
			}
			if (read() < 0) {
				return;
			}
		}
	}

	@Override
	public int read() throws IOException {
		if (_in == null) {
			return (-1);
		}
		int b = _in.read();
		if (b >= 0) {
			_pos++;
		}
		return (b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (_in == null) {
			return (-1);
		}
		int n = _in.read(b, off, len);
		if (n > 0) {
			_pos += n;
		}
		return (n);
	}

	@Override
	public long skip(long n) throws IOException {
		if (_in == null) {
			return (0);
		}
		long s = _in.skip(n);
		if (s > 0) {
			_pos += s;
		}
		return (s);
	}

	/**
	 * Closes the wrapped stream. The object can be given a new stream with reopen().
	 */
	@Override
	public void close() throws IOException {
		if (_in != null) {
			_in.close();
			_in = null;
		}
	}

	/**
	 * Replaces the wrapped stream with a fresh one (read from its start), and skips it to pos.
	 */
	protected void reopen(LongInputStream in, long pos) throws IOException {
		close();
		_in = in;
		_pos = 0;
		skipTo(pos);
	}
}
