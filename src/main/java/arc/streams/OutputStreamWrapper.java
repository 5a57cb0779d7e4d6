package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStreamWrappers allows stacking OutputStream wrappers (encryption,
 * compression, etc).
 */
public interface OutputStreamWrapper {

	/**
	 * Wrap provided stream and return new stream.
	 */
	public OutputStream wrap(OutputStream os) throws IOException;
}
