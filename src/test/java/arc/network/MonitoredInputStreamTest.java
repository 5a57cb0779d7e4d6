package arc.network;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MonitoredInputStreamTest {

	/**
	 * The error the monitor recorded for the key (nothing in the code reads it back).
	 */
	private static Object recordedError(int key) throws Exception {
		Field f = NetworkMonitor.class.getDeclaredField("_entries");
		f.setAccessible(true);
		Object e = ((Map<?, ?>) f.get(null)).get(key);
		Field le = e.getClass().getDeclaredField("_lastError");
		le.setAccessible(true);
		return le.get(e);
	}

	@Test
	public void timeoutsAreNotErrors() throws Throwable {
		IOException[] next = new IOException[1];
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw next[0];
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				throw next[0];
			}
		};
		int key = NetworkMonitor.add(null, new String[] { "tcp" });
		try {
			MonitoredInputStream in = new MonitoredInputStream(key, null, failing);
			next[0] = new SocketTimeoutException("idle");
			assertThrows(SocketTimeoutException.class, () -> in.read());
			assertThrows(SocketTimeoutException.class, () -> in.read(new byte[4], 0, 4));
			assertNull(recordedError(key));
			next[0] = new IOException("reset");
			assertThrows(IOException.class, () -> in.read(new byte[4], 0, 4));
			assertSame(next[0], recordedError(key));
		} finally {
			NetworkMonitor.remove(key);
		}
	}
}
