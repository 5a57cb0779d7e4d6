package arc.streams;

import java.io.IOException;

/**
 * Each stream returned by open() must be handed back to close() on the same source.
 */
public interface LongInputStreamSource {

	/**
	 * Open stream. Callers must take care of closing the stream once they are
	 * done with it.
	 */
	public arc.streams.LongInputStream open() throws IOException;

	/**
	 * Close a previously opened stream.
	 * 
	 * @param is
	 *            A stream returned by open() method.
	 */
	public void close(arc.streams.LongInputStream is) throws IOException;

	/**
	 * Fetches the stream size without opening it.
	 */
	public long length() throws IOException;
}
