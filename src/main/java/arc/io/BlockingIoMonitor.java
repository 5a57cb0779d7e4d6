/*
 * Runnable that calls BlockingIo.checkForTimeouts after each wait of period milliseconds, which
 * defaults to ten seconds, for as long as _running stays true.
 */
package arc.io;

public class BlockingIoMonitor implements Runnable {

    public static final long DEFAULT_PERIOD = 10000;

    private long    _period;
    private boolean _running;

    public BlockingIoMonitor() {
        this(DEFAULT_PERIOD);
    }

    public BlockingIoMonitor(long period) {
        _running = true;
        _period = period;
    }

    public synchronized void run() {
        while (_running) {
            try {
                // Waiting on this object works as a sleep; an interrupt only brings the next check
                // forward.
                wait(_period);
            } catch (Throwable t) {
                // Ignore
            }
            BlockingIo.checkForTimeouts();
        }
    }
}
