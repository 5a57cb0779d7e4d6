/*
 * Lets a stream be passed to code that will close it while keeping the wrapped stream open:
 * close() does nothing, or throws IOException after setThrowErrorOnClose(true). Reads and
 * available go straight to the wrapped stream. Length, seeking, position, duplication and file are
 * forwarded only when it is a LongInputStream; otherwise these report -1, false or null, or throw.
 */
package arc.streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream so that closing this stream does not close the
 * underlying one. Optionally, close() can throw an error instead.
 */
public class NonCloseInputStream extends LongInputStream {
	private InputStream _in;
	/**
	 * type() returns this copy, not the base-class field, so a later setType call or a change to
	 * the wrapped stream's type is not seen.
	 */
	private String _type;
	private boolean _throw;

	public NonCloseInputStream(InputStream in) {
		_in = in;
		_type = null;
		_throw = false;
	}

	public NonCloseInputStream(InputStream in, String type) {
		_in = in;
		_type = type;
		_throw = false;
	}

	/**
	 * Chosen when the argument's static type is LongInputStream, so its type is copied; the plain
	 * InputStream constructor leaves _type null.
	 */
	public NonCloseInputStream(LongInputStream in) {
		_in = in;
		_type = in.type();
		_throw = false;
	}

	public void setThrowErrorOnClose(boolean t) {
		_throw = t;
	}

	@Override
	public boolean canSeek() {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return (is.canSeek());
		}
		return (false);
	}

	@Override
	public boolean canDuplicate() {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return (is.canDuplicate());
		}
		return (super.canDuplicate());
	}

	/**
	 * The duplicate is the wrapped stream's own and does not carry this non-closing behaviour.
	 */
	@Override
	public LongInputStream duplicate() throws Throwable {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return (is.duplicate());
		}
		return (super.duplicate());
	}

	@Override
	public long remaining() {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return is.remaining();
		}
		return -1;
	}

	@Override
	public long length() {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return is.length();
		}
		return -1;
	}

	@Override
	public long position() throws IOException {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return (is.position());
		}
		throw new IOException("Cannot get position with class: "
				+ _in.getClass().getName());
	}

	@Override
	public long seek(long pos) throws IOException {
		if (_in instanceof LongInputStream) {
			LongInputStream is = (LongInputStream) _in;
			return (is.seek(pos));
		}
		throw new IOException("Cannot seek with class: "
				+ _in.getClass().getName());
	}

	@Override
	public int read(byte[] data, int off, int length) throws IOException {
		return _in.read(data, off, length);
	}

	@Override
	public int read() throws IOException {
		return _in.read();
	}

	/**
	 * Forwarded unconditionally, so this is the wrapped stream's answer, not the base class's
	 * clamp of remaining().
	 */
	@Override
	public int available() throws IOException {
		return _in.available();
	}

	@Override
	public void close() throws IOException {
		if (_throw) {
			throw new IOException("Cannot close this stream!");
		}
	}

	@Override
	public String type() {
		return _type;
	}

	public InputStream stream() {
		return (_in);
	}

	@Override
	public File file() {
		if (_in instanceof LongInputStream) {
			LongInputStream lis = (LongInputStream) _in;
			return lis.file();
		}
		return null;
	}
}
