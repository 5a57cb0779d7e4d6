/*
 * Wraps a socket input stream and reports its lifecycle and traffic to NetworkMonitor under the
 * connection key. Opening is reported in the constructor, each read reports its bytes, and IO
 * failures other than socket timeouts are reported as read errors before being rethrown. When a
 * replica stream is set, bytes read are also written there. Close detaches the inner stream under
 * the lock, so close is reported once and later reads fail with ExMonitoredStreamClosed.
 */
package arc.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class MonitoredInputStream extends InputStream {
    private int _key;
    private Socket _s;
    private InputStream _in;
    private OutputStream _out;

    public MonitoredInputStream(int key, Socket s, InputStream in) {
        _key = key;
        _s = s;
        _in = in;
        NetworkMonitor.inputOpen(_key);
        _out = null;
    }

    /**
     * Passing null stops copying; each read checks the field before writing to it.
     */
    public void setReplicaStream(OutputStream out) {
        _out = out;
    }

    @Override
    public int read(byte[] data, int off, int length) throws IOException {
        try {
            return readData(data, off, length);
        } catch (SocketTimeoutException t) {
            // As for the single-byte read, a timeout is not recorded as a read error.
            throw t;
        } catch (IOException t) {
            NetworkMonitor.readError(_key, t);
            throw t;
        }
    }

    private synchronized InputStream inputStream() throws IOException {
        if (_in == null) {
            throw new ExMonitoredStreamClosed("Monitored input has been closed: cannot read");
        }
        return _in;
    }

    private int readData(byte[] data, int off, int length) throws IOException {
        int r = inputStream().read(data, off, length);
        // Only positive counts are copied; at end of stream r is -1 and is still passed to the
        // monitor below.
        if (_out != null && r > 0) {
            _out.write(data, off, r);
        }
        NetworkMonitor.read(_key, data, off, r);
        return r;
    }

    @Override
    public int read() throws IOException {
        try {
            int r = inputStream().read();
            if (_out != null && r != -1) {
                _out.write(r);
            }
            NetworkMonitor.read(_key, r);
            return r;
        } catch (SocketTimeoutException t) {
            // Socket timeouts are rethrown without being recorded as read errors, leaving an
            // expired SO_TIMEOUT to the caller.
            throw t;
        } catch (IOException t) {
            NetworkMonitor.readError(_key, t);
            throw t;
        }
    }

    @Override
    public int available() throws IOException {
        return inputStream().available();
    }

    /**
     * Swaps the stream out under the lock; only the first caller gets it, so inputClose is
     * reported once and a repeated close does nothing.
     */
    private synchronized InputStream inputForClose() {
        if (_in == null) {
            return null;
        }
        InputStream is = _in;
        _in = null;
        NetworkMonitor.inputClose(_key);
        return is;
    }

    @Override
    public void close() throws IOException {
        InputStream is = inputForClose();
        if (is != null) {
            is.close();
        }
    }
}
