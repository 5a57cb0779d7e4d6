package arc.network.parallel;

import arc.network.parallel.packet.NetworkPacketReceiver;
import arc.network.parallel.receive.ReceiverServer;
import arc.network.parallel.receive.ReceiverSocketServer;
import arc.network.parallel.transmit.Transmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * The interface that an external class should use for initializing and
 * interfacing to the parallel transport layer. This class provides
 * static methods only.
 */
public class ParallelNetworkTransport {
    /**
     * Default number of transmit channels to use
     */
    public static final int DEFAULT_NUMBER_OF_CHANNELS = 4;

    /**
     * The network connector to use as supplied by the user
     */
    private static NetworkConnector _nc;

    /**
     * The configuration to use.
     */
    private static NetworkConfiguration _cfg;

    /**
     * The packet receiver for client
     */
    private static NetworkPacketReceiver _nr;

    /**
     * Map of transmitters for each server
     */
    private static Map<HostAndPort,Transmitter> _ts;

    static {
        // Initialize the data
        _ts = new HashMap<HostAndPort,Transmitter>();
    }

    /**
     * Returns a network packet sender that can be used
     * to send data to an endpoint. 
     * 
     * @param hap The host and port
     * @return The transmitter
     */
    public static Transmitter transmitter(HostAndPort hap)
        throws IOException {
        // transmitter() depends on initializeAsClient() having set the connector, and fails fast
        // if it has not.
        if (_nc == null) {
            throw new AssertionError(
                "The parallel network I/O client must first be initialized"
            );
        }

        // Ensure this is only here for one owner
        synchronized (_ts) {
            // See if servers are in list
            Transmitter t = _ts.get(hap);
            // One Transmitter per HostAndPort, created lazily. The map lock makes concurrent
            // callers share the same instance instead of each building one.
            if (t == null) {
                // The configuration and receiver are the ones captured by the most recent
                // initializeAsClient() call.
                t = new Transmitter(_nc, hap, _cfg, _nr);
                _ts.put(hap, t);
            }
            return t;
        }
    }

    /**
     * Initializes the client for connecting to a server. The network
     * connector is invoked to create and prepare all the correct
     * connections.
     *
     * @param nc The network connector
     * @param r The packet receiver 
     */
    public static void initializeAsClient(
        NetworkConnector nc, NetworkPacketReceiver r) {
        initializeAsClient(nc, new NetworkConfiguration(), r);
    }

    /**
     * Initializes the client for connecting to a server. The network
     * connector is invoked to create and prepare all the correct
     * connections.
     *
     * @param nc The network connector
     * @param cfg The configuration
     * @param r The packet receiver
     */
    public static void initializeAsClient(NetworkConnector nc,
        NetworkConfiguration cfg, NetworkPacketReceiver r) {
        // No lock is taken here. Transmitters already in the map keep the old connector and
        // configuration until terminateClient() clears them.
        _nc = nc;
        _cfg = cfg;
        _nr = r;
    }

    /**
     * Terminates a client in all its glory
     */
    public static synchronized void terminateClient() {
        // Ensure this is only here for one owner
        synchronized (_ts) {
            // Run them all down
            for (Transmitter t : _ts.values()) {
                // Entries are cleared after termination, so a later transmitter() call builds
                // fresh instances.
                t.terminate();
            }
            _ts.clear();
        }
    }

    /**
     * Initializes this class as a server on the given port. No secure
     * layer is used.
     *
     * @param port The port to use for the server
     * @param cfg The server configuration
     * @param r The packet receiver
     * @return A receiver server instance
     */
    public static ReceiverServer initializeAsServer(
        int port, NetworkConfiguration cfg, NetworkPacketReceiver r)
        throws IOException {
        // A null address, a backlog of -1 and a null SSL context select the defaults, giving a
        // plain socket.
        return initializeAsServer(null, port, -1, null, cfg, r);
    }

    /**
     * Initializes this class as a server. No secure layer is used.
     *
     * @param ia The local address on which to bind
     * @param port The port to use for the server
     * @param cfg The server configuration
     * @param r The packet receiver
     * @return A receiver server instance
     */
    public static ReceiverServer initializeAsServer(
        InetAddress ia, int port, NetworkConfiguration cfg,
        NetworkPacketReceiver r) throws IOException {
        return initializeAsServer(ia, port, -1, null, cfg, r);
    }

    /**
     * Initializes this class as a server. No secure layer is used.
     *
     * @param ia The local address on which to bind
     * @param port The port to use for the server
     * @param backlog The socket listen backlog
     * @param cfg The server configuration
     * @param r The packet receiver
     * @return A receiver server instance
     */
    public static ReceiverServer initializeAsServer(
        InetAddress ia, int port, int backlog, NetworkConfiguration cfg,
        NetworkPacketReceiver r) throws IOException {
        return initializeAsServer(ia, port, backlog, null, cfg, r);
    }

    /**
     * Initializes this class as a server, optionally within the given
     * SSL context.
     *
     * @param ia The local address on which to bind
     * @param port The port to use for the server
     * @param backlog The socket listen backlog
     * @param sslCtx The SSL context to operate within
     * @param cfg The server configuration
     * @param r The packet receiver
     * @return A receiver server instance
     */
    public static ReceiverServer initializeAsServer(
        InetAddress ia, int port, int backlog, SSLContext sslCtx,
        NetworkConfiguration cfg, NetworkPacketReceiver r)
        throws IOException {
        // Allocate a new one

        ReceiverSocketServer rss = new ReceiverSocketServer(ia, port,
            backlog, sslCtx, cfg, r);
        // Each call builds a new server, so the same configuration can serve several ports.
        return rss;
    }
}
