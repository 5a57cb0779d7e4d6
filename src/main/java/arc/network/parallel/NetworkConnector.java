package arc.network.parallel;

import java.io.IOException;

/**
 * Represents a mechanism for actually connecting to a remote 
 * endpoint.
 */
public interface NetworkConnector {
    /**
     * Connects to the remote host and port and returns a NetworkConnection
     * that can be used to transmit data across.
     *
     * @param hap The host and port
     * @return The network connection
     */
    public NetworkConnection open(HostAndPort hap)
        throws IOException;
}
