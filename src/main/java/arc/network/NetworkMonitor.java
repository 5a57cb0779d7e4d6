package arc.network;

import arc.clock.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the state of each monitored socket, under the key handed out by add(): when it was last
 * active, whether it is busy, its wait timeout, how often it timed out and the last error.
 */
public class NetworkMonitor {

	private static class Entry {
		private MonitoredSocket _s;
		private String[] _protocols;
		/**
		 * No limit until setTimeout is called.
		 */
		private long _timeout = Long.MAX_VALUE;
		private boolean _busy = false;
		/**
		 * Starts at creation time, so a socket that has done nothing yet counts as active from
		 * when it was added.
		 */
		private long _lastActivity = SystemClock.currentTimeMillis();
		private int _nbTimeouts = 0;
		private Throwable _lastError = null;

		private Entry(MonitoredSocket s, String[] protocols) {
			_s = s;
			_protocols = protocols;
		}
	}

	private static int _nextKey = 0;
	private static Map<Integer, Entry> _entries = new HashMap<Integer, Entry>();

	public static synchronized int add(MonitoredSocket s, String[] protocols) {
		// Pre-increment, so keys start at 1 and 0 is never handed out.
		int key = ++_nextKey;
		_entries.put(key, new Entry(s, protocols));
		return (key);
	}

	public static synchronized void remove(int key) {
		_entries.remove(key);
	}

	/**
	 * The entry, marked as active now; null if the key was removed.
	 */
	private static synchronized Entry entry(int key) {
		Entry e = _entries.get(key);
		if (e != null) {
			e._lastActivity = SystemClock.currentTimeMillis();
		}
		return (e);
	}

	public static synchronized void setTimeout(int key, long timeout) {
		Entry e = entry(key);
		if (e != null) {
			e._timeout = timeout;
		}
	}

	public static synchronized void begin(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._busy = true;
		}
	}

	public static synchronized void end(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._busy = false;
		}
	}

	public static synchronized void timeout(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._nbTimeouts++;
		}
	}

	public static synchronized void error(int key, Throwable t) {
		Entry e = entry(key);
		if (e != null) {
			e._lastError = t;
		}
	}

	/**
	 * The stream events only mark activity; byte counts and data are not kept.
	 */
	public static void inputOpen(int key) {
		entry(key);
	}

	public static void inputClose(int key) {
		entry(key);
	}

	public static void outputOpen(int key) {
		entry(key);
	}

	public static void outputClose(int key) {
		entry(key);
	}

	/**
	 * @param n
	 *            The number of bytes read, or -1 at end of stream.
	 */
	public static void read(int key, byte[] b, int off, int n) {
		entry(key);
	}

	public static void read(int key, int b) {
		entry(key);
	}

	public static void readError(int key, java.io.IOException t) {
		error(key, t);
	}

	public static void write(int key, byte[] b, int off, int n) {
		entry(key);
	}

	public static void write(int key, int b) {
		entry(key);
	}

	public static void writeError(int key, java.io.IOException t) {
		error(key, t);
	}
}
