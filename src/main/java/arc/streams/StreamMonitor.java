/*
 * Keeps a process-wide count of open streams, raised by open and lowered by close, with every
 * method synchronized on the class. When stack tracing is on, open assigns a new id and both calls
 * print the key with the current stack trace to standard output; otherwise open returns 0.
 */
package arc.streams;

import arc.utils.StackTrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StreamMonitor {

    private static volatile boolean _trace = false;
    private static AtomicLong IDS = new AtomicLong();
    private static int _nbOpen = 0;
    private static Map _streams = new HashMap();

    public static void setStackTracing(boolean trace) {
        _trace = trace;
    }

    public static synchronized long open(Object by, Object key) {
        _nbOpen++;
        if (_trace) {
            long id = IDS.incrementAndGet();
            if (System.out != null) {
                System.out.println("Open [" + id + "]: key=" + key + ":\n" + StackTrace.currentToString());
            }
            return id;
        }
        return 0l;
    }

    public static synchronized int nbOpen() {
        return _nbOpen;
    }

    public static synchronized void dump() {
        System.out.println("== Streams ==");
        System.out.println(" Count: " + _nbOpen);
        Iterator it = _streams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            System.out.println("  " + me.getValue() + " -> " + me.getKey());
        }
        System.out.println("== ======= ==");
    }

    /**
     * Decrements whatever id is passed, so the count stays right only if each open is matched by
     * exactly one close.
     */
    public static synchronized void close(long id, Object by, Object key) {
        _nbOpen--;
        if (_trace) {
            if (System.out != null) {
                System.out.println("Close [" + id + "] key=" + key + ":\n" + StackTrace.currentToString());
            }
        }
    }
}
