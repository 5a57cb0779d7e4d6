/*
 * Presents data on a cluster node as a locator of the "cluster" protocol. The constructor stores
 * the node's address, transport flags, token and ticket. describe() writes them as a single node
 * element for RemoteServer.receiveClusterOutput to read back.
 */
package arc.mf.client;

import arc.resource.ResourceLocator;
import arc.xml.XmlWriter;

/**
 * Locates data held on a cluster node. The description is the node element that
 * RemoteServer.receiveClusterOutput reads.
 */
public class ClusterResourceLocator implements ResourceLocator {

    public static final String PROTOCOL = "cluster";

    private boolean _useHttp;
    private boolean _encrypt;
    private String _host;
    private int _port;
    private String _token;
    private long _nodeTicket;

    public ClusterResourceLocator(boolean useHttp, boolean encrypt, String host, int port, String token,
            long nodeTicket) {
        _useHttp = useHttp;
        _encrypt = encrypt;
        _host = host;
        _port = port;
        _token = token;
        _nodeTicket = nodeTicket;
    }

    @Override
    public String protocol() {
        return PROTOCOL;
    }

    @Override
    public void describe(XmlWriter w, boolean full) throws Throwable {
        w.push("node");
        w.add("http", _useHttp);
        w.add("host", _host);
        w.add("port", _port);
        w.add("encrypt", _encrypt);
        // A null token writes no token element at all, rather than an empty one.
        if (_token != null) {
            w.add("token", _token);
        }
        // The ticket element carries the node ticket given to the constructor.
        w.add("ticket", _nodeTicket);
        w.pop();
    }

    @Override
    public void discard() {
        // Holds no native resources.
    }

}
