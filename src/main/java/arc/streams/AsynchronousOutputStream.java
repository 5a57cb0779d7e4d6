package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Performs asynchronous output.
 * Data is handed to a background writer thread.
 * Each write blocks until the previously handed over
 * data has been written to the stream.
 */
public class AsynchronousOutputStream extends OutputStream {

    public AsynchronousOutputStream(OutputStream os) {
        this(os, true);
    }
    public AsynchronousOutputStream(OutputStream os, boolean copy) {
        _os = os;
        _copy = copy;
    }

    public void write(int b) throws IOException {
        byte[] bb = new byte[1];
        bb[0] = (byte) b;
        write(bb, 0, 1, false);
    }

    public void write(byte b[], int off, int len) throws IOException {
        write(b, off, len, _copy);
    }

    /**
     * Unless copy is set, the caller's array is handed to the writer thread by reference, so it
     * must not change until the next write, flush or close returns; each of those waits for the
     * previous hand-over to drain.
     */
    public synchronized void write(byte b[], int off, int len, boolean copy) throws IOException {
        if (!waitToWrite()) {
            throw new IOException("Output has been closed/terminated");
        }
        if (copy) {
            byte[] c = new byte[len];
            System.arraycopy(b, off, c, 0, len);
            _b = c;
            _off = 0;
        } else {
            _b = b;
            _off = off;
        }
        _length = len;
        // The writer thread is started on the first write and only woken for each later one.
        if (_t == null) {
            _t = new Thread(new Runnable() {
                public void run() {
                    asyncWrite();
                }
            }, "Async Output Writer");
            _t.start();
        } else {
            notifyAll();
        }
    }

    /**
     * Returns false only when the stream was closed while waiting. A write failure on the writer
     * thread is rethrown here to the caller.
     */
    public synchronized boolean waitToWrite() throws IOException {
        // first check if there has been an error
        if (_error != null) {
            throw _error;
        }
        // loop round wait'ing until there is nothing to write
        while (_b != null) {
            try {
                wait();
            } catch (Throwable t) {
                // Empty
            }
            if (_error != null) {
                throw _error;
            }
            if (_closed) {
                // Stream closed
                return false;
            }
        }
        return true;
    }

    public void flush() throws IOException {
        // wait until all of the data is written to stream
        waitToWrite();
        // then flush the stream
        _os.flush();
    }

    public synchronized void close() throws IOException {
        close(true);
    }

    public synchronized void close(boolean closeStream) throws IOException {
        // wait for the i/o to finish
        waitToWrite();
        if (closeStream) {
            _os.close();
        }
        // flag the stream as closed
        _closed = true;
        // Wakes the writer thread waiting for data so it sees the closed flag and exits.
        notify();
    }

    /**
     * Runs on the writer thread and holds the monitor except while waiting. It stops after the
     * first IOException, which every later write then rethrows.
     */
    private synchronized void asyncWrite() {
        while (!_closed) {
            // wait till there is something to write
            while (_b == null) {
                try {
                    wait();
                } catch (Throwable t) {
                    // Empty
                }
                if (_closed) {
                    // Stream closed
                    return;
                }
            }
            try {
                _os.write(_b, _off, _length);
            } catch (IOException ioe) {
                _error = ioe;
                return;
            } finally {
                // Clearing the buffer and notifying happen even on failure, so a waiting caller
                // wakes and sees the error.
                _b = null;
                notify();
            }
        }
    }

    private boolean _copy;
    private OutputStream _os;
    private Thread _t;
    private byte[] _b;
    private int _off;
    private int _length;
    private IOException _error;
    private boolean _closed;
}
