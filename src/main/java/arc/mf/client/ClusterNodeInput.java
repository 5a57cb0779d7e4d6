/*
 * Carries, besides the type, stream and source handed to ServerClient.Input, the host, port,
 * transport options, two tickets and a token of the cluster node that holds the data. All of these
 * are set once in the constructor and are only read back through getters.
 */
package arc.mf.client;

import arc.streams.LongInputStream;

/**
 * An input whose data already sits on a cluster node, so no I/O job needs to be created for it.
 */
public class ClusterNodeInput extends ServerClient.Input {

    private String _host;
    private int _port;
    private boolean _http;
    private boolean _encrypt;
    private long _ticket;
    private long _nodeTicket;
    private String _token;

    /**
     * Throws whatever the ServerClient.Input constructor throws for the type, stream and source.
     */
    public ClusterNodeInput(String type, LongInputStream in, String source, String host, int port, boolean http,
            boolean encrypt, long ticket, long nodeTicket, String token) throws Throwable {
        super(type, in, source);
        _host = host;
        _port = port;
        _http = http;
        _encrypt = encrypt;
        _ticket = ticket;
        _nodeTicket = nodeTicket;
        _token = token;
    }

    public String host() {
        return _host;
    }

    public int port() {
        return _port;
    }

    public boolean http() {
        return _http;
    }

    public boolean encrypt() {
        return _encrypt;
    }

    public long ticket() {
        return _ticket;
    }

    /**
     * This is distinct from ticket(); both are stored.
     */
    public long nodeTicket() {
        return _nodeTicket;
    }

    public String token() {
        return _token;
    }

}
