/*
 * Wraps a socket output stream, reports its lifecycle and traffic to NetworkMonitor, and registers
 * itself with BlockingIo as a write that can be cancelled when it takes too long. With a finite
 * write timeout, each array write records its start time and clears it when done;
 * cancelBlockingOperationIfTimedOut compares the elapsed time with the timeout and, once exceeded,
 * marks the stream cancelled, interrupts the thread that created it, shuts down the socket output
 * and closes the inner stream. Close deregisters from BlockingIo and NetworkMonitor, after which
 * writes and flushes throw ExMonitoredStreamClosed.
 */
package arc.network;

import arc.clock.SystemClock;
import arc.io.BlockingIo;
import arc.io.BlockingIoOperation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class MonitoredOutputStream extends OutputStream implements BlockingIoOperation {
    private int _key;
    private Socket _s;
    private OutputStream _out;
    private long _writeTimeout;
    /**
     * Start time in milliseconds of the timed write in progress, or -1 when none is running.
     */
    private long _writeTime;
    private Thread _thread;
    private boolean _cancelled;

    public MonitoredOutputStream(int key, Socket s, OutputStream out) {
        _key = key;
        _s = s;
        _out = out;
        _writeTime = -1L;
        _writeTimeout = Long.MAX_VALUE;
        // The creating thread is the one interrupted on timeout, so interrupting only reaches a
        // write made on that thread.
        _thread = Thread.currentThread();
        NetworkMonitor.outputOpen(_key);
        BlockingIo.add(this);
    }

    public void setWriteTimeout(long timeout) {
        _writeTimeout = timeout;
    }

    private synchronized void startWrite() {
        _writeTime = SystemClock.currentTimeMillis();
    }

    private synchronized void endWrite() {
        _writeTime = -1L;
    }

    private synchronized OutputStream outputStream() throws IOException {
        if (_out == null) {
            throw new ExMonitoredStreamClosed("Monitored output has been closed (write timeout=" + _writeTimeout
                    + "): cannot write");
        }
        return _out;
    }

    @Override
    public void write(byte[] data, int off, int length) throws IOException {
        try {
            try {
                // Only array writes are timed, and only with a finite timeout; single-byte writes
                // below are never cancelled for time.
                if (_writeTimeout < Long.MAX_VALUE) {
                    startWrite();
                }
                outputStream().write(data, off, length);
            } finally {
                if (_writeTimeout < Long.MAX_VALUE) {
                    endWrite();
                }
            }
            NetworkMonitor.write(_key, data, off, length);
        } catch (IOException t) {
            NetworkMonitor.writeError(_key, t);
            throw t;
        }
    }

    @Override
    public void write(int b) throws IOException {
        try {
            outputStream().write(b);
            NetworkMonitor.write(_key, b);
        } catch (IOException t) {
            NetworkMonitor.writeError(_key, t);
            throw t;
        }
    }

    private synchronized OutputStream output() {
        return _out;
    }

    private synchronized void closed() {
        _out = null;
    }

    @Override
    public void close() throws IOException {
        // Does nothing once closed; deregistration and the closed state are applied in finally, so
        // they take effect even if the inner close throws.
        OutputStream out = output();
        if (out != null) {
            try {
                out.close();
            } finally {
                BlockingIo.remove(this);
                NetworkMonitor.outputClose(_key);
                closed();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        outputStream().flush();
    }

    private synchronized OutputStream outputIfTimedOut() {
        if (_writeTime == -1L) {
            return null;
        }
        if (_out == null) {
            return null;
        }
        // Strictly greater: with a 5000 ms timeout and a write started at 1000, a check at 6000
        // leaves it running and one at 6001 cancels it.
        if (SystemClock.currentTimeMillis() - _writeTime > _writeTimeout) {
            _cancelled = true;
            return _out;
        }
        return null;
    }

    @Override
    public void cancelBlockingOperationIfTimedOut() {
        OutputStream os = outputIfTimedOut();
        if (os != null) {
            // Each step has its own catch so a failure in one does not skip the next, and all
            // errors are swallowed.
            try {
                try {
                    _thread.interrupt();
                } catch (Throwable e) {
                }
                try {
                    _s.shutdownOutput();
                } catch (Throwable e) {
                }
                os.close();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public String operationType() {
        return "write";
    }

    @Override
    public long operationTimeout() {
        return _writeTimeout;
    }

    @Override
    public synchronized Long blockingOperationTime() {
        // Null when no timed write is running or the stream is closed; otherwise the milliseconds
        // elapsed so far.
        if (_writeTime == -1L) {
            return null;
        }
        if (_out == null) {
            return null;
        }
        long time = SystemClock.currentTimeMillis() - _writeTime;
        return time;

    }

    @Override
    public Thread blockedThread() {
        return _thread;
    }

    @Override
    public synchronized boolean hasBeenCancelled() {
        return _cancelled;
    }

    @Override
    public String operationId() {
        // Builds, for example, socket: [SSL, then the remote address, port=443, local-port=50000];
        // the SSL marker appears only for SSL sockets.
        String info = "socket: [";
        if (_s instanceof SSLSocket) {
            info += "SSL, ";
        }
        info += _s.getInetAddress() + ", port=" + _s.getPort() + ", local-port=" + _s.getLocalPort() + "]";
        return info;
    }
}
