/*
 * Writes bytes to a file through the RandomAccessFile's FileChannel, tracking its own write offset
 * in _offset with no buffering. The constructor opens the file in the mode set by setSyncWrites,
 * either truncates it or puts _offset at its end, and registers the stream with StreamMonitor;
 * close unregisters it. Each write passes the bytes and _offset to FileUtil.writeFully, advances
 * _offset, and reports the byte count and elapsed nanoseconds to the optional IoInstrumentation.
 */
package arc.streams;

import arc.clock.SystemClock;
import arc.io.IoInstrumentation;
import arc.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LongFileOutputStream extends LongOutputStream {
	/**
	 * Read only by the constructor, so setSyncWrites affects only streams opened afterwards; "rwd"
	 * makes each content update go synchronously to storage.
	 */
	private static String _omode = "rw";

	public static void setSyncWrites(boolean sw) {
		if (sw) {
			_omode = "rwd";
		} else {
			_omode = "rw";
		}
	}

	private File _file;
	private RandomAccessFile _out;
	private FileChannel _c;
	private byte[] _bb;
	private long _sid;
	private long _offset;

	private IoInstrumentation _ioi;

	public LongFileOutputStream(File file) throws IOException {
		this(file, false);
	}

	public LongFileOutputStream(File file, IoInstrumentation ioi)
			throws IOException {
		this(file, false, ioi);
	}

	public LongFileOutputStream(File file, boolean append) throws IOException {
		this(file, append, null);
	}

	public LongFileOutputStream(File file, boolean append, IoInstrumentation ioi)
			throws IOException {

		_file = file;
		_out = new RandomAccessFile(file, _omode);
		_c = _out.getChannel();
		_bb = new byte[1];

		// move to end of file if in append mode
		long length = _out.length();
		// An empty or new file needs neither step, and _offset stays 0.
		if (length > 0) {
			if (append) {
				_offset = length;
			} else {
				// truncate existing file
				_out.setLength(0);
			}
		}

		// register the stream with the stream monitor
		_sid = StreamMonitor.open(this, _file);

		_ioi = ioi;
	}

	public File file() {
		return _file;
	}

	public FileChannel channel() {
		return _c;
	}

	public long position() {
		try {
			return _offset;
		} catch (Throwable t) {
			return -1;
		}
	}

	public boolean canSeek() {
		return(true);
	}

	public void seekTo(long position) throws IOException {
		_c.position(position);
		_offset = position;
	}

	@Override
	public void write(byte[] data, int off, int length) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(data, off, length);

		long t1 = 0;
		if (_ioi != null) {
			t1 = SystemClock.nanoTime();
			_ioi.beginWrite();
		}
		try {
			FileUtil.writeFully(_c, b, _offset);
			// Advanced only after writeFully returns, so a failed write leaves _offset unchanged,
			// though the finally block still reports length to endWrite.
			_offset += length;
		} finally {
			if (_ioi != null) {
				_ioi.endWrite(length, (SystemClock.nanoTime() - t1));
			}

		}
	}

	@Override
	public void write(int v) throws IOException {
		_bb[0] = (byte) v;
		ByteBuffer b = ByteBuffer.wrap(_bb);
		long t1 = 0;
		if (_ioi != null) {
			t1 = SystemClock.nanoTime();
			_ioi.beginWrite();
		}
		try {
			FileUtil.writeFully(_c, b, _offset);
			_offset += 1;
		} finally {
			if (_ioi != null) {
				_ioi.endWrite(1, (SystemClock.nanoTime() - t1));
			}

		}
	}

	/**
	 * Nothing to do because writes go straight to the channel; force or syncDataToStorage is what
	 * pushes data to storage.
	 */
	@Override
	public void flush() throws IOException {
	}

	public void force(boolean metaData) throws IOException {
		_c.force(metaData);
	}

	@Override
	public void close() throws IOException {
		// Nulling _out makes a repeated close a no-op, so StreamMonitor.close runs once.
		if (_out != null) {
			_out.close();
			_out = null;
			StreamMonitor.close(_sid, this, _file);
		}
	}

	/**
	 * For any other stream type this returns false and does nothing; force(false) flushes file
	 * content but not metadata.
	 */
	public static boolean syncDataToStorage(OutputStream os)
			throws IOException {
		if (os instanceof LongFileOutputStream) {
			LongFileOutputStream fos = (LongFileOutputStream) os;
			fos.force(false);
			return true;
		}
		return false;
	}
}
