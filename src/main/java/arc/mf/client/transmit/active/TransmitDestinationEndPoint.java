/*
 * Immutable holder for one transmit destination: a protocol code (PROTO_HTTP or PROTO_TCP), host,
 * port, encryption flag, size bounds, connection limit and token, each returned unchanged by its
 * accessor.
 */
package arc.mf.client.transmit.active;

public class TransmitDestinationEndPoint {

    public static final int PROTO_HTTP = 1;
    public static final int PROTO_TCP = 2;

    private int _proto;
    private String _host;
    private int _port;
    private boolean _encrypt;

    /**
     * The size bounds are stored as given, with no check that min is at most max.
     */
    private long _minSize;
    private long _maxSize;
    /**
     * Compare ServerEndPoint.maxNumberOfConnections, which sets how many worker threads
     * DestinationTransmitter starts.
     */
    private int _maxNbConnections;
    private String _token;

    public TransmitDestinationEndPoint(int proto, String host, int port, boolean encrypt, long minSize, long maxSize,
            int maxNbConnections, String token) {
        _proto = proto;
        _host = host;
        _port = port;
        _encrypt = encrypt;
        _minSize = minSize;
        _maxSize = maxSize;
        _maxNbConnections = maxNbConnections;
        _token = token;
    }

    public int protocol() {
        return _proto;
    }

    public String host() {
        return _host;
    }

    public int port() {
        return _port;
    }

    public boolean encrypt() {
        return _encrypt;
    }

    public long minSize() {
        return _minSize;
    }

    public long maxSize() {
        return _maxSize;
    }

    public int maxNumberOfConnections() {
        return _maxNbConnections;
    }

    public String token() {
        return _token;
    }

}
