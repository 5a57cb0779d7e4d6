package arc.network;

import arc.clock.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the traffic and state of each monitored socket, under the key handed out by add().
 */
public class NetworkMonitor {

	private static class Entry {
		private MonitoredSocket _s;
		private String[] _protocols;
		private long _timeout = Long.MAX_VALUE;
		private boolean _busy = false;
		private long _lastActivity = SystemClock.currentTimeMillis();
		private int _nbInputs = 0;
		private int _nbOutputs = 0;
		private long _bytesRead = 0;
		private long _bytesWritten = 0;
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
		int key = ++_nextKey;
		_entries.put(key, new Entry(s, protocols));
		return (key);
	}

	public static synchronized void remove(int key) {
		_entries.remove(key);
	}

	private static Entry entry(int key) {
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
	 * The last error recorded for the socket, or null.
	 */
	public static synchronized Throwable lastError(int key) {
		Entry e = _entries.get(key);
		return (e == null ? null : e._lastError);
	}

	public static synchronized void inputOpen(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._nbInputs++;
		}
	}

	public static synchronized void inputClose(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._nbInputs--;
		}
	}

	public static synchronized void outputOpen(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._nbOutputs++;
		}
	}

	public static synchronized void outputClose(int key) {
		Entry e = entry(key);
		if (e != null) {
			e._nbOutputs--;
		}
	}

	/**
	 * @param n
	 *            The number of bytes read, or -1 at end of stream.
	 */
	public static synchronized void read(int key, byte[] b, int off, int n) {
		Entry e = entry(key);
		if (e != null && n > 0) {
			e._bytesRead += n;
		}
	}

	public static synchronized void read(int key, int b) {
		Entry e = entry(key);
		if (e != null && b != -1) {
			e._bytesRead++;
		}
	}

	public static synchronized void readError(int key, java.io.IOException t) {
		error(key, t);
	}

	public static synchronized void write(int key, byte[] b, int off, int n) {
		Entry e = entry(key);
		if (e != null) {
			e._bytesWritten += n;
		}
	}

	public static synchronized void write(int key, int b) {
		Entry e = entry(key);
		if (e != null) {
			e._bytesWritten++;
		}
	}

	public static synchronized void writeError(int key, java.io.IOException t) {
		error(key, t);
	}
}
