package arc.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers to read or skip an exact number of bytes from a stream.
 */
public class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Fills the whole array. Throws EOFException if the stream ends first.
	 */
	public static void readFully(InputStream in, byte[] b) throws IOException {
		readFully(in, b, 0, b.length);
	}

	/**
	 * Reads exactly len bytes into b at off. Throws EOFException if the stream ends first.
	 */
	public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int read = 0;
		while (read < len) {
			// A read may return fewer bytes than asked, so the loop goes on until len; a len of 0
			// reads nothing.
			int n = in.read(b, off + read, len - read);
			if (n < 0) {
				throw new EOFException("End of stream after " + read + " of " + len + " byte(s)");
			}
			read += n;
		}
	}

	/**
	 * Keeps reading until len bytes have arrived or the stream ends. Returns the number of bytes
	 * read, or -1 if the stream ended before any byte.
	 */
	public static int readToLength(InputStream in, byte[] b, int off, int len) throws IOException {
		int read = 0;
		while (read < len) {
			int n = in.read(b, off + read, len - read);
			if (n < 0) {
				// An end before any byte gives -1; a later end gives the short count. Asking 10
				// with 4 left gives 4, then -1.
				if (read == 0) {
					return (-1);
				}
				break;
			}
			read += n;
		}
		return (read);
	}

	/**
	 * Skips exactly n bytes, falling back to reading when skip makes no progress. Throws
	 * EOFException if the stream ends first.
	 */
	public static void skipFully(InputStream in, long n) throws IOException {
		long left = n;
		while (left > 0) {
			long s = in.skip(left);
			// skip can return 0 before the end of the stream; a single read then tells an end from
			// a stall.
			if (s > 0) {
				left -= s;
				continue;
			}
			if (in.read() < 0) {
				throw new EOFException("End of stream after skipping " + (n - left) + " of " + n + " byte(s)");
			}
			// The byte read counts as one byte skipped.
			left--;
		}
	}

	/**
	 * Seeks the stream to pos if it can seek, otherwise skips pos bytes.
	 */
	public static void seekToOrSkip(LongInputStream in, long pos) throws IOException {
		if (in.canSeek()) {
			in.seek(pos);
		} else {
			// Skipping moves pos bytes from the current position, so it matches seek only when the
			// stream is at 0.
			skipFully(in, pos);
		}
	}
}
