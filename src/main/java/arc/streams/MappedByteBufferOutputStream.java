package arc.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;

/**
 * An OutputStream implementation used to write to a MappedByteBuffer.
 * Will not resize the mapped buffer, but will throw a
 * BufferOverflowException if the mapped buffer is filled.
 */
public class MappedByteBufferOutputStream extends OutputStream {
	private MappedByteBuffer _bb;

	public MappedByteBufferOutputStream(MappedByteBuffer bb) throws Throwable {
		_bb = bb;
	}

	/**
	 * No position is tracked here, so this is always -1.
	 */
	public long position() {
		return (-1);
	}

	@Override
	public void write(byte[] data, int off, int length) throws IOException {
		// A full mapping raises the unchecked BufferOverflowException, and none of these bytes are
		// written.
		_bb.put(data, off, length);
	}

	@Override
	public void write(int v) throws IOException {
		_bb.put((byte) v);
	}

	@Override
	public void flush() throws IOException {
		_bb.force();
	}

	@Override
	public void close() throws IOException {
		// Forces mapped content to storage before dropping the buffer. Writes after close fail.
		if (_bb == null) {
			return;
		}
		flush();
		_bb = null;
	}
}
