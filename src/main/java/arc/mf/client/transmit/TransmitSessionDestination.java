/*
 * Describes one target of a transmission session. It holds a name, connection details,
 * authentication, a maximum connection count, a destination string and optional overrides for
 * forcing to stable storage and for checksums. Bind address, bind port and send buffer size are
 * read through the connection details.
 */
package arc.mf.client.transmit;

import arc.mf.client.ConnectionDetails;
import arc.mf.client.auth.RemoteServerAuthentication;

public class TransmitSessionDestination {
    
    public static final int PROTO_HTTP = 1;
    public static final int PROTO_TCP = 2;
    
    private String _name;
    private ConnectionDetails _cd;
    private RemoteServerAuthentication _auth;
    private int _maxNbConnections;
    private String _dst;
    /**
     * Null means no override for this destination; test the matching HasBeenSet method before
     * reading.
     */
    private Boolean _forceToStableStorage;
    private Boolean _checkSum;
    
    public TransmitSessionDestination(String name, ConnectionDetails cd,
            RemoteServerAuthentication auth, int maxNbConnections,
            String dst, Boolean forceToStableStorage, Boolean checkSum) {
        
        _name = name;
        _cd = cd;
        _auth = auth;
        _maxNbConnections = maxNbConnections;
        _dst = dst;
        _forceToStableStorage = forceToStableStorage;
        _checkSum = checkSum;
    }
    
    public String name() {
        return _name;
    }
    
    /**
     * These accessors delegate to the connection details, so _cd must be non-null when they are
     * called.
     */
    public String localBindAddress() {
        return _cd.localBindAddress();
    }
    
    public int localBindPort() {
        return _cd.localBindPort();
    }
    
    public boolean sendBufferSizeHasBeenSet() {
        return _cd.sendBufferSizeHasBeenSet();
    }
    
    public int sendBufferSize() {
        return _cd.sendBufferSize();
    }
    
    public ConnectionDetails connectionDetails() {
        return _cd;
    }
    
    public RemoteServerAuthentication authentication() {
        return _auth;
    }
    
    public int maxNbConnections() {
        return _maxNbConnections;
    }
    
    public String destination() {
        return _dst;
    }
    
    public boolean forceToStableStorageHasBeenSet() {
        if (_forceToStableStorage==null) return false;
        return true;
    }
    
    /**
     * Unboxes the stored Boolean, so call it only after forceToStableStorageHasBeenSet returns
     * true, or a NullPointerException is thrown.
     */
    public boolean forceToStableStorage() {
        return _forceToStableStorage;
    }
    
    public boolean checkSumHasBeenSet() {
        if (_checkSum==null) return false;
        return true;
    }
    
    /**
     * Same rule as forceToStableStorage: check checkSumHasBeenSet first.
     */
    public boolean checkSum() {
        return _checkSum;
    }
}
