/*
 * Wraps a socket with monitored input and output streams that share one NetworkMonitor key, and
 * tracks wait, read and write timeouts in milliseconds, with Long.MAX_VALUE meaning none. The
 * caller switches the socket's SO_TIMEOUT with waitingForRequest before waiting for a request and
 * processingRequest before reading it, and brackets work with begin and end. After an SSL
 * handshake, upgradedToSSL swaps in the new socket and fresh streams under the same key. Close
 * shuts down output, deregisters from the monitor and closes the socket.
 */
package arc.network;

import arc.io.BlockingIo;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class MonitoredSocket {
    private Socket _s;
    private long _waitTimeout;
    private long _readTimeout;
    private long _writeTimeout;
    private int _nkey;
    private MonitoredInputStream _in;
    private MonitoredOutputStream _out;

    public MonitoredSocket(Socket s, String[] protocols) throws Throwable {
        _s = s;
        _waitTimeout = Long.MAX_VALUE;
        _readTimeout = Long.MAX_VALUE;
        _writeTimeout = Long.MAX_VALUE;
        // Registration comes first because both stream constructors report their opening under
        // this key.
        _nkey = NetworkMonitor.add(this, protocols);
        _in = new MonitoredInputStream(_nkey, _s, _s.getInputStream());
        _out = new MonitoredOutputStream(_nkey, _s, _s.getOutputStream());
    }

    public Socket socket() {
        return _s;
    }

    public void upgradedToSSL(SSLSocket s) throws Throwable {
        _s = s;
        // New streams are created for the SSL socket and the current write timeout is reapplied.
        // The old streams are deregistered but not closed, since closing them would close the
        // socket under the SSL one.
        BlockingIo.remove(_out);
        NetworkMonitor.inputClose(_nkey);
        NetworkMonitor.outputClose(_nkey);
        // The new streams report inputOpen and outputOpen again, pairing the close reports just
        // above for the same key.
        _in = new MonitoredInputStream(_nkey, _s, _s.getInputStream());
        _out = new MonitoredOutputStream(_nkey, _s, _s.getOutputStream());
        _out.setWriteTimeout(_writeTimeout);
    }

    public InetAddress inetAddress() {
        return _s.getInetAddress();
    }

    public int remotePort() {
        return _s.getPort();
    }

    public int localPort() {
        return _s.getLocalPort();
    }

    public void setWaitTimeout(long timeout) {
        _waitTimeout = timeout;
        // The wait timeout is also given to the monitor; read and write timeouts are not.
        NetworkMonitor.setTimeout(_nkey, timeout);
    }

    public long waitTimeout() {
        return _waitTimeout;
    }

    public long readTimeout() {
        return _readTimeout;
    }

    public long writeTimeout() {
        return _writeTimeout;
    }

    public void setReadTimeout(long timeout) {
        // Only stored; it reaches the socket on the next processingRequest call.
        _readTimeout = timeout;
    }

    public void setWriteTimeout(long timeout) {
        _writeTimeout = timeout;
        _out.setWriteTimeout(timeout);
    }

    public void begin() {
        NetworkMonitor.begin(_nkey);
    }

    public void end() {
        NetworkMonitor.end(_nkey);
    }

    public MonitoredInputStream in() {
        return _in;
    }

    public MonitoredOutputStream out() {
        return _out;
    }

    public void waitingForRequest() throws Throwable {
        // Values above zero and below Integer.MAX_VALUE are applied as is, e.g. 30000 gives
        // setSoTimeout(30000); zero, negatives and the Long.MAX_VALUE default all become 0, which
        // the socket treats as no timeout.
        if ((_waitTimeout > 0L) && (_waitTimeout < Integer.MAX_VALUE)) {
            _s.setSoTimeout((int) _waitTimeout);
        } else {
            _s.setSoTimeout(0);
        }
    }

    public void timeout() {
        NetworkMonitor.timeout(_nkey);
    }

    public void error(Throwable t) {
        NetworkMonitor.error(_nkey, t);
    }

    public void processingRequest() throws Throwable {
        // Same mapping as waitingForRequest, using the read timeout instead.
        if ((_readTimeout > 0L) && (_readTimeout < Integer.MAX_VALUE)) {
            _s.setSoTimeout((int) _readTimeout);
        } else {
            _s.setSoTimeout(0);
        }
    }

    public void close() throws Throwable {
        // A null socket marks an earlier close, so repeated calls return at once.
        if (_s == null) {
            return;
        }
        try {
            _s.shutdownOutput();
        } catch (Throwable t) {
        } // no-op
        NetworkMonitor.remove(_nkey);
        // Output stream close errors are ignored so the socket close below still runs; the finally
        // then clears the socket even if that close throws.
        try {
            _out.close();
        } catch (Throwable t) {
        } try {
            _s.close();
        } finally {
            _s = null;
        }
    }
}
