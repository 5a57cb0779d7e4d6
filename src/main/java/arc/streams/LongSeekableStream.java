package arc.streams;

import java.io.IOException;

/**
 * Stream to extend to implement a seekable stream using methods available in LongInputStream.
 */
public abstract class LongSeekableStream extends LongInputStream {

	public LongSeekableStream() {
		super();
	}

	public boolean canSeek() {
		return true;
	}

	/**
	 * Subclasses must supply seek(), and canSeek() is fixed at true.
	 */
	public abstract long seek(long pos) throws IOException;
}
