package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that discards data.
 */

public class NullOutputStream extends OutputStream {
    /** Throw-away, non-closing instance of a NullOutputStream */
    public static final NullOutputStream INSTANCE = new NullOutputStream();

	// total number of bytes processed
	private long _total;

	public NullOutputStream() {
		_total = 0;
	}

	@Override
	public void write(byte[] data, int off, int length) throws IOException {
		// Only the count is kept. The array is never touched, so bounds and null are not checked.
		_total += length;
	}

	@Override
	public void write(int data) throws IOException {
		_total++;
	}

}
