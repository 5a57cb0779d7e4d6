package arc.network.parallel;

import arc.network.transport.tcp.TcpTransportLayer;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * Provides a socket based network connector
 */
public class SocketNetworkConnector implements NetworkConnector {
    private TcpTransportLayer _tl;

    private boolean _ssl;

    /**
     * Extends the other network connection to deal with cleanup
     */
    private static class SocketNetworkConnection
        extends NetworkConnection {
        private arc.network.transport.NetworkConnection _nc;

        public SocketNetworkConnection(
            arc.network.transport.NetworkConnection nc) throws Throwable {
            // Passes -1L to output(), which this class always uses when it takes the output
            // stream.
            super(nc.input(), nc.output(-1L));
            _nc = nc;
        }

        /**
         * Idempotent: the transport is dropped after the first successful close. If close throws,
         * _nc is kept, so a later call tries again.
         */
        public void close() throws IOException {
            if (_nc != null) {
                try {
                    _nc.close();
                } catch (IOException ioe) {
                    // IOExceptions pass through as they are; any other Throwable is wrapped so
                    // that callers only have to handle IOException.
                    throw ioe;
                } catch (Throwable t) {
                    throw new IOException(t);
                }
                _nc = null;
            }
        }
    }

    public SocketNetworkConnector(boolean ssl) {
        _tl = new TcpTransportLayer();
        _ssl = ssl;
    }

    /**
     * Connects to the remote host and port and returns a NetworkConnection
     * that can be used to transmit data across.
     *
     * @param hap The host and port
     * @return The network connection
     */
    public NetworkConnection open(HostAndPort hap)
        throws IOException {
        try {
            InetAddress ia = InetAddress.getByName(hap.host());
            SSLContext sslCtx = null;
            // With SSL enabled, the JVM default SSLContext is used.
            if (_ssl) {
                sslCtx = SSLContext.getDefault();
            }
            // A null local address and port 0 let the system pick the local end. The connect
            // timeout is 120 s.
            arc.network.transport.NetworkConnection nc =
                _tl.createSource(
                    null, 0, ia, hap.port(), _ssl, sslCtx,
                    NetworkConnection.DEFAULT_CONNECTION_TIMEOUT);
            return new SocketNetworkConnection(nc);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }
}
