package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for the OutputStream classes to add a few methods.
 */
public abstract class LongOutputStream extends OutputStream {
	public boolean canSeek() {
		return (false);
	}

	/**
	 * A subclass reporting canSeek() true must override this and seekTo(), or both raise
	 * AssertionError.
	 */
	public long position() throws IOException {
		if (canSeek()) {
			throw new AssertionError("Seekable stream should implement method seek(pos)");
		}
		return (-1);
	}

	public void seekTo(long pos) throws IOException {
		if (canSeek()) {
			throw new AssertionError(
				"Seekable stream should implement method seek(pos)");
		}
	}
}
