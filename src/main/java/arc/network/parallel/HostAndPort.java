/*
 * Pairs a host name with a port so the pair can serve as a map key; two pairs are equal only when
 * both port and host match.
 */
package arc.network.parallel;

/**
 * Encapsulates a host and port combination
 */
public class HostAndPort {
    private String _host;
    private int _port;

    public HostAndPort(String host, int port) {
        _host = host;
        _port = port;
    }

    public String host() {
        return _host;
    }
    
    public int port() {
        return _port;
    }

    /**
     * Hashing only the host stays consistent with equals, since equal pairs always share a host.
     */
    public int hashCode() {
        return _host.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof HostAndPort) {
            // Map lookups call equals(Object), so this cast routes them to the typed comparison
            // below.
            return equals((HostAndPort) o);
        }
        return false;
    }

    public boolean equals(HostAndPort o) {
        if (_port != o._port) {
            return false;
        }
        return _host.equals(o._host);
    }
}
