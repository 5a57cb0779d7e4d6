/*
 * Collects connection settings through chained setters and turns them into a ConnectionDetails
 * with build(). The defaults are HTTP on, unencrypted, IP version 0, no timeout and the class-wide
 * untrusted-server default. Exactly one of an address list or a host name must be supplied.
 */
package arc.mf.client;

import arc.mf.client.gui.CertificateEntry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for ConnectionDetails.
 *
 */
public class ConnectionSpec {

    /**
     * Read when each spec is created, so changing it affects only specs made afterwards.
     */
    public static boolean DEFAULT_ALLOW_UNTRUSTED_SERVER = true;

    private List<InetAddress> _addresses;

    private String _hostName;
    private int _port;
    private int _ipVersion = 0;
    private boolean _useHttp = true;
    private String _httpCookie = null;
    private boolean _encrypt = false;
    private boolean _allowUntrustedServer = DEFAULT_ALLOW_UNTRUSTED_SERVER;

    private long _connectTimeout = 0;

    private CertificateEntry _ce;

    public ConnectionSpec setAddress(InetAddress address) {
        _addresses = new ArrayList<InetAddress>(1);
        _addresses.add(address);
        return this;
    }

    public ConnectionSpec setAddresses(List<InetAddress> addresses) {
        _addresses = addresses;
        return this;
    }

    /**
     * Also sets the address, so combining this with setHostName() makes build() fail.
     */
    public ConnectionSpec setSocketAddress(InetSocketAddress socketAddress) {
        setAddress(socketAddress.getAddress());
        _port = socketAddress.getPort();
        return this;
    }

    public ConnectionSpec setHostName(String hostName) {
        _hostName = hostName;
        return this;
    }

    public ConnectionSpec setPort(int port) {
        // Checked only when assertions are enabled; otherwise any value is stored.
        assert (port > 0) : ("Not a valid port number");
        _port = port;
        return this;
    }

    public ConnectionSpec setIpVersion(int ipVersion) {
        _ipVersion = ipVersion;
        return this;
    }

    /**
     * Overwrites both the HTTP and the encryption flag in one step.
     */
    public ConnectionSpec setTransportType(TransportType transportType) {

        _useHttp = transportType.useHttp();
        _encrypt = transportType.encrypted();

        return this;
    }

    public ConnectionSpec setUseHttp(boolean useHttp) {
        _useHttp = useHttp;
        return this;
    }

    public ConnectionSpec setConnectTimeout(long timeoutInMilliSec) {
        _connectTimeout = timeoutInMilliSec;
        return this;
    }

    public ConnectionSpec setHttpCookie(String cookie) {
        _httpCookie = cookie;
        return this;
    }

    public ConnectionSpec setEncrypt(boolean encrypt) {
        _encrypt = encrypt;
        return this;
    }

    public ConnectionSpec setAllowUntrustedServer(boolean trust) {
        _allowUntrustedServer = trust;
        return this;
    }

    /**
     * The builder never sets the local bind address or the buffer sizes, so these take the unset
     * defaults of the chained constructor.
     */
    public ConnectionDetails build() {
        if (_addresses == null && _hostName == null) {
            throw new RuntimeException("One of address or hostname must be specified.");
        }
        if (_addresses != null && _hostName != null) {
            throw new RuntimeException("Only one of address or hostname can be specified.");
        }
        return new ConnectionDetails(_addresses, _hostName, _port, _ipVersion, _useHttp, _httpCookie, _encrypt,
                _allowUntrustedServer, _ce, _connectTimeout);
    }

    public ConnectionSpec setCertificateEntry(CertificateEntry ce) {
        _ce = ce;
        return this;
    }
}
