package arc.streams;

import arc.exception.ThrowableUtil;

import java.io.IOException;

/**
 * A LongStreamSourceToSeekableStream converts a LongInputStreamSource to a
 * LongInputStream, opening the source lazily. Seeking is delegated to the
 * underlying stream; seeking backwards reopens the source.
 */
public class LongStreamSourceToSeekableStream extends LongInputStream {
	private LongInputStreamSource _iss;
	private LongInputStream _is;

	public LongStreamSourceToSeekableStream(LongInputStreamSource s) {
		_iss = s;
	}

	@Override
	public boolean canSeek() {
		return true;
	}

	@Override
	public long position() throws IOException {
		return stream().position();
	}

	@Override
	public long seek(long pos) throws IOException {
		LongInputStream is = stream();

		if (is.canSeek()) {
			return is.seek(pos);
		}

		// The stream has no seek of its own: an unchanged position returns at once.
		if (pos == is.position()) {
			return (pos);
		}

		// Back in time!
		if (pos < is.position()) {
			// Ops, have to close and reopen the thing
			close();
		}

		// After a backward close, stream() reopens the source from its start.
		return stream().seek(pos);
	}

	@Override
	public long remaining() {
		// Before the first open, the whole source length counts as remaining.
		if (_is == null) {
			return length();
		}
		return _is.remaining();
	}

	@Override
	public long length() {
		try {
			return _iss.length();

		} catch (Throwable t) {
			// Checked failures surface unchecked. The return only satisfies the compiler.
			ThrowableUtil.rethrowAsUnchecked(t);
			return 0;
		}
	}

	private LongInputStream stream() throws IOException {
		// open the source on first use
		if (_is == null) {
			_is = _iss.open();
		}
		return _is;
	}

	@Override
	public int read() throws IOException {
		return stream().read();
	}

	@Override
	public int read(byte[] data, int off, int length) throws IOException {
		return stream().read(data, off, length);
	}

	@Override
	public void close() throws IOException {
		// The stream goes back to the source, and a later read or seek reopens it.
		if (_is != null) {
			_iss.close(_is);
			_is = null;
		}
	}
}
