/*
 * Passes reads through to a LongInputStream and reports each positive byte count to a
 * ProgressMonitor; a read returning 0 or less calls abort on it. With autoMark, the first read
 * calls begin with the length taken at construction, and end is called once the running total
 * equals that length.
 */
package arc.streams;

import arc.exception.AbortedException;
import arc.utils.ProgressMonitor;

import java.io.IOException;

/**
 * A {@link ProgressMonitoredInputStream} implements progress monitoring on a
 * stream. Optionally, bracketing of progress monitoring around reads can
 * happen.
 */
public class ProgressMonitoredInputStream extends LongInputStream {
	/**
	 * The states go from START to END once begin is called, then to NONE once end is called.
	 */
	private static final int AUTO_NONE = 0;
	private static final int AUTO_START = 1;
	private static final int AUTO_END = 2;

	private ProgressMonitor _pm;

	private LongInputStream _in;
	private long _totalRead;
	private long _total;
	private int _auto;

	public ProgressMonitoredInputStream(ProgressMonitor pm, LongInputStream in,
			boolean autoMark) {
		_pm = pm;
		_in = in;
		_totalRead = 0;
		_total = in.length();
		if (autoMark) {
			_auto = AUTO_START;
		} else {
			_auto = AUTO_NONE;
		}
	}

	@Override
	public int read(byte[] data, int off, int length) throws IOException {
		if (_pm == null) {
			return (_in.read(data, off, length));
		}

		if (_auto == AUTO_START) {
			_pm.begin(0, _total);
			_auto = AUTO_END;
		}

		int r = _in.read(data, off, length);
		if (r > 0) {
			try {
				_pm.update(r);
			} catch (AbortedException ae) {
				// An AbortedException from update passes through unchanged; other failures become
				// an IOException that carries only the message.
				throw ae;
			} catch (Throwable t) {
				throw new IOException(t.getMessage());
			}
			_totalRead += r;
			if ((_auto == AUTO_END) && (_totalRead == _total)) {
				_pm.end(0);
				_auto = AUTO_NONE;
			}
		} else {
			_pm.abort();
		}
		return (r);
	}

	@Override
	public int read() throws IOException {
		if (_pm == null) {
			return (_in.read());
		}

		if (_auto == AUTO_START) {
			_pm.begin(0, _total);
			_auto = AUTO_END;
		}

		int r = _in.read();
		if (r >= 0) {
			try {
				_pm.update(1);
			} catch (Throwable t) {
				throw new IOException(t.getMessage());
			}
			_totalRead += 1;
			if ((_auto == AUTO_END) && (_totalRead == _total)) {
				_pm.end(0);
				_auto = AUTO_NONE;
			}
		} else {
			_pm.abort();
		}
		return (r);
	}

	@Override
	public long remaining() {
		// After close() nulls _in, remaining reports 0.
		if (_in == null) {
			return (0);
		}
		return _in.remaining();
	}

	@Override
	public long length() {
		return (_in.length());
	}

	@Override
	public void close() throws IOException {
		if (_in != null) {
			_in.close();
			_in = null;
		}
	}
}
