/*
 * Wraps an input stream so that bulk reads wait for data. Before each underlying read it polls
 * available() every 100 ms, and it gives up with ExNoData once nothing has arrived for longer than
 * the timeout. Bulk reads loop until the full requested length is read, while single-byte reads
 * pass straight through without waiting.
 */
package arc.streams;

import java.io.IOException;
import java.io.InputStream;

public class BlockingInputStream extends InputStream {

    public static final int WAIT_TIMEOUT = 10000;

    public class ExNoData extends IOException {
        public ExNoData(int waittime, long totalRead) {
            super("After waiting for " + waittime + " milli-seconds, insufficent data is available. Assume no further data will be sent. Total byte(s) read so far: " + totalRead);
        }
    }

    public BlockingInputStream(InputStream is) {
        _is = is;
        _timeout = WAIT_TIMEOUT;
        _totalRead = 0;
    }
    public BlockingInputStream(InputStream is, int timeout) {
        _is = is;
        _timeout = timeout;
        _totalRead = 0;
    }

    public int timeout() {
        return _timeout;
    }

    public void setTimeout(int ms) {
        _timeout = ms;
    }

    /**
     * Returns len only after every byte has arrived. A -1 from the underlying stream partway
     * through discards the count of bytes already placed in b.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int toread = len;
        while (toread > 0) {
            waitForSomeData();
            int r = _is.read(b, off, toread);
            if (r == -1) {
                return -1;
            }
            toread -= r;
            off += r;
            _totalRead += r;
        }
        return len;
    }
    public int read() throws IOException {
        return _is.read();
    }
    public void close() throws IOException {
        _is.close();
    }

    private void waitForSomeData() throws IOException {
        int avail = _is.available();
        if (avail > 0) {
            // we have data
            return;
        }
        // we need to wait
        int waitTime = 0;
        int stime = 100;
        while (avail == 0) {
            avail = _is.available();
            // waitTime only grows in 100 ms steps and the test is strictly greater. With the
            // default 10000 ms timeout, the exception therefore comes after 101 empty sleeps,
            // roughly 10.1 seconds.
            if ((avail == 0) && (waitTime > _timeout)) {
                IOException t = new ExNoData(_timeout, _totalRead);
                t.printStackTrace();
                throw t;
            }
            if (avail == 0) {
                // sleep before polling again
                try {
                    Thread.sleep(stime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                waitTime += stime;
            }
        }
    }

    private InputStream _is;
    private int _timeout;
    private long _totalRead;
}
