/*
 * Describes how a client reaches a server. It holds the target host or pre-resolved addresses, the
 * port, the IP version, the HTTP and encryption flags, a cookie, a certificate, a timeout, a local
 * bind address and socket buffer sizes. Most fields are fixed at construction, and the with…
 * methods build modified copies through the full constructor, which every other constructor chains
 * to. The address list is resolved lazily from the host name on first use, and a failure-time
 * array is allocated alongside it. Callers can then walk numberOfAddresses(), address(index) and
 * recordFailTime() to pick the next address to try, with address and failure state guarded by the
 * object's monitor.
 */
package arc.mf.client;

import arc.exception.ThrowableUtil;
import arc.mf.client.gui.CertificateEntry;
import arc.network.HostAddress;
import arc.utils.ListUtil;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ConnectionDetails {
    private final String _host;
    /**
     * Null when no addresses were given or resolution has not produced a list yet; a null list is
     * looked up again from _host on the next call that needs it.
     */
    private List<InetAddress> _addresses;
    /**
     * One entry per resolved address, where zero means no failure is recorded; the array exists
     * only once addresses are known.
     */
    private long[] _lastFailTime;
    private Throwable _lastFailError;
    private final int _port;
    private final int _ipVersion;
    private final boolean _useHttp;
    private final String _httpCookie;
    private final boolean _encrypt;
    private final boolean _allowUntrustedServer;
    private final CertificateEntry _ce;
    private final long _connectTimeout;
    private final String _localAddr;
    private final int _localPort;
    private final int _sendBufferSize;
    private final int _recvBufferSize;

    public ConnectionDetails(String host, int port, int ipVersion, boolean useHttp, String httpCookie, boolean encrypt,
            boolean allowUntrustedServer) {
        // Passes no addresses, so the host name is resolved on first use.
        this((List<InetAddress>) null, host, port, ipVersion, useHttp, httpCookie, encrypt, allowUntrustedServer);
    }

    public ConnectionDetails(InetAddress address, String host, int port, int ipVersion, boolean useHttp,
            String httpCookie, boolean encrypt, boolean allowUntrustedServer) {
        this(ListUtil.list(address), host, port, ipVersion, useHttp, httpCookie, encrypt, allowUntrustedServer);
    }

    public ConnectionDetails(List<InetAddress> addresses, String host, int port, int ipVersion, boolean useHttp,
            String httpCookie, boolean encrypt, boolean allowUntrustedServer) {
        this(addresses, host, port, ipVersion, useHttp, httpCookie, encrypt, allowUntrustedServer, null, 0);
    }

    public ConnectionDetails(List<InetAddress> addresses, String host, int port, int ipVersion, boolean useHttp,
            String httpCookie, boolean encrypt, boolean allowUntrustedServer, CertificateEntry ce,
            long connectTimeoutInMillisec) {
        // The -1 buffer sizes mark them as not set; see sendBufferSizeHasBeenSet().
        this(null, 0, addresses, host, port, ipVersion, useHttp, httpCookie, encrypt, allowUntrustedServer, ce,
                connectTimeoutInMillisec, -1, -1);
    }

    public ConnectionDetails(String localAddr, int localPort, List<InetAddress> addresses, String host, int port,
            int ipVersion, boolean useHttp, String httpCookie, boolean encrypt, boolean allowUntrustedServer,
            CertificateEntry ce, long connectTimeoutInMillisec, int sendBufferSize, int recvBufferSize) {
        // With no host name, the first address supplies one through InetAddress.getHostName(),
        // which may perform a reverse lookup.
        _host = (host == null && addresses != null && !addresses.isEmpty()) ? addresses.get(0).getHostName() : host;
        // An empty list is treated like none: addresses=[] with host "h" leaves _addresses null,
        // so "h" is resolved later.
        _addresses = addresses == null || !addresses.isEmpty() ? addresses : null;
        _port = port;
        _ipVersion = ipVersion;
        _useHttp = useHttp;
        _httpCookie = httpCookie;
        _encrypt = encrypt;
        _allowUntrustedServer = allowUntrustedServer;
        _ce = ce;
        _connectTimeout = connectTimeoutInMillisec;
        _localAddr = localAddr;
        _localPort = localPort;
        _sendBufferSize = sendBufferSize;
        _recvBufferSize = recvBufferSize;
    }

    public ConnectionDetails withIPVersion(int ipVersion) {
        // Drops the resolved addresses so the host is resolved again under the new IP version
        // instead of reusing addresses of the old family.
        return new ConnectionDetails(_localAddr, _localPort, (List<InetAddress>) null, _host, _port, ipVersion, _useHttp,
                _httpCookie, _encrypt, _allowUntrustedServer, _ce, _connectTimeout, _sendBufferSize, _recvBufferSize);
    }

    public ConnectionDetails withLocalBindAddress(String localAddr, int localPort) {
        // Passes the same address list reference on, so any resolution already done carries over
        // to the copy.
        return new ConnectionDetails(localAddr, localPort, _addresses, _host, _port, _ipVersion, _useHttp, _httpCookie,
                _encrypt, _allowUntrustedServer, _ce, _connectTimeout, _sendBufferSize, _recvBufferSize);
    }

    public InetSocketAddress socketAddress() throws Throwable {
        return new InetSocketAddress(this.address(), _port);
    }

    public InetSocketAddress socketAddress(int index) throws Throwable {
        return new InetSocketAddress(this.address(index), _port);
    }

    /**
     * Triggers resolution if needed and returns 0 when the host could not be resolved to a list.
     */
    public synchronized int numberOfAddresses() throws Throwable {
        List<InetAddress> resolved = resolveAddresses();
        if (resolved == null) {
            return 0;
        }
        return resolved.size();
    }

    /**
     * Unlike numberOfAddresses(), this never resolves; it reports only what is already known.
     */
    public synchronized int numberOfResolvedAddresses() {
        if (_addresses == null) {
            return 0;
        }
        return _addresses.size();
    }

    /**
     * The failure array is created once, on the first call that sees a non-null list, and is sized
     * to that list.
     */
    private synchronized List<InetAddress> resolveAddresses() throws Throwable {
        if (_addresses == null) {
            _addresses = HostAddress.resolveHostAllAddresses(_ipVersion, _host);
        }
        if (_addresses != null && _lastFailTime == null) {
            _lastFailTime = new long[_addresses.size()];
            for (int i = 0; i < _lastFailTime.length; i++) {
                _lastFailTime[i] = 0;
            }
        }
        return _addresses;
    }

    public synchronized InetAddress address() throws Throwable {
        List<InetAddress> resolved = resolveAddresses();
        if (resolved == null) {
            return null;
        }
        // The first resolved address is the default target.
        return resolved.get(0);
    }

    public synchronized InetAddress address(int index) throws Throwable {
        List<InetAddress> resolved = resolveAddresses();
        if (resolved == null) {
            return null;
        }
        // The index must be below numberOfAddresses(), or the list access throws.
        return resolved.get(index);
    }

    public synchronized boolean failed(int index) {
        if (_lastFailTime == null) {
            return false;
        }
        // A nonzero time means recordFailTime() was called for this index and the entry has not
        // been cleared since.
        if (_lastFailTime[index] != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the address's last recorded failure is older than time. An address that never
     * failed holds 0, so it passes the test for any positive time: entry 0 against time 1000 gives
     * true.
     */
    public synchronized boolean failedBefore(int index, long time) {
        if (_lastFailTime == null) {
            return false;
        }
        return _lastFailTime[index] < time;
    }

    public synchronized void recordFailTime(int index, long time) {
        // Before resolution there is no array, so the failure is silently ignored.
        if (_lastFailTime == null) {
            return;
        }
        _lastFailTime[index] = time;
    }

    /**
     * Indexes the array directly, so this must be called only after addresses have been resolved;
     * it also clears the shared last error.
     */
    public synchronized void clearFailTime(int index) throws Throwable {
        _lastFailTime[index] = 0;
        _lastFailError = null;
    }

    public Throwable lastFailReason() {
        return _lastFailError;
    }

    public void setLastFailReason(Throwable t) {
        _lastFailError = t;
    }

    public String hostName() {
        return _host;
    }

    /**
     * Returns null without triggering resolution if it has not happened yet; otherwise it returns
     * the textual IP of the first address.
     */
    public String hostAddress() throws Throwable {
        if (_addresses == null) {
            return null;
        }
        return socketAddress().getAddress().getHostAddress();
    }

    public String hostAddressOrName() {
        if (_addresses == null) {
            return hostName();
        }
        // InetAddress.toString() gives the name/literal form rather than the bare IP.
        return _addresses.get(0).toString();
    }

    public String allHostAddressesOrName() {
        if (_addresses == null) {
            return hostName();
        }
        return _addresses.toString();
    }

    public int port() {
        return _port;
    }

    public int ipVersion() {
        return _ipVersion;
    }

    public URL httpURL() {
        URL url;

        if (_useHttp) {
            if (_encrypt) {
                url = createUrl("https", hostName(), port());
            }
            else {
                url = createUrl("http", hostName(), port());
            }
        }
        else {
            url = null;
        }

        return (url);
    }

    /**
     * The checked MalformedURLException is rethrown unchecked, so httpURL() need not declare it.
     */
    private URL createUrl(String protocol, String hostName, int port) {
        try {
            return new URL(protocol, hostName, port, "/"); // MalformedURLException
        }
        catch (MalformedURLException ex) {
            throw ThrowableUtil.rethrowAsUnchecked(ex);
        }
    }

    /**
     * Returns 0 for non-HTTP transport, 1 for plain HTTP and 2 for encrypted HTTP.
     */
    public int httpProtocol() {
        int httpProtocol = 0;

        if (_useHttp) {
            if (_encrypt) {
                httpProtocol = 2;
            }
            else {
                httpProtocol = 1;
            }
        }

        return (httpProtocol);
    }

    public boolean useHttp() {
        return _useHttp;
    }

    public boolean encrypt() {
        return _encrypt;
    }

    public boolean allowUntrustedServer() {
        return _allowUntrustedServer;
    }

    public String httpCookie() {
        return _httpCookie;
    }

    public long connectTimeout() {
        return _connectTimeout;
    }

    /**
     * Looks up the local bind address on every call and returns null when none was configured.
     */
    public InetAddress localInetAddress() throws Throwable {
        if (_localAddr == null) {
            return null;
        }
        // TODO it is possible to throw UnknownHostException here
        return InetAddress.getByName(_localAddr);
    }

    public String localBindAddress() {
        return _localAddr;
    }

    public int localBindPort() {
        return _localPort;
    }

    /**
     * -1 is the not-set marker that the shorter constructors pass.
     */
    public boolean sendBufferSizeHasBeenSet() {
        if (_sendBufferSize == -1) {
            return false;
        }
        return true;
    }

    public int sendBufferSize() {
        return _sendBufferSize;
    }

    /**
     * Copies every other setting, including the same address list, into a new instance.
     */
    public ConnectionDetails withSendBufferSize(int size) {
        return new ConnectionDetails(_localAddr, _localPort, _addresses, _host, _port, _ipVersion, _useHttp,
                _httpCookie, _encrypt, _allowUntrustedServer, _ce, _connectTimeout, size, _recvBufferSize);
    }

    public boolean recvBufferSizeHasBeenSet() {
        if (_recvBufferSize == -1) {
            return false;
        }
        return true;
    }

    public int recvBufferSize() {
        return _recvBufferSize;
    }

    public ConnectionDetails withRecvBufferSize(int size) {
        return new ConnectionDetails(_localAddr, _localPort, _addresses, _host, _port, _ipVersion, _useHttp,
                _httpCookie, _encrypt, _allowUntrustedServer, _ce, _connectTimeout, _sendBufferSize, size);
    }

    /**
     * Compares the address list too, so a copy that has resolved its addresses and one that has
     * not can differ; the certificate entry is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ConnectionDetails) {
            ConnectionDetails other = (ConnectionDetails) obj;
            return ObjectUtil.equals(_addresses, other._addresses) && ObjectUtil.equals(_host, other._host)
                    && _port == other._port && _ipVersion == other._ipVersion
                    && _allowUntrustedServer == other._allowUntrustedServer && _encrypt == other._encrypt
                    && _useHttp == other._useHttp && ObjectUtil.equals(_httpCookie, other._httpCookie)
                    && _connectTimeout == other._connectTimeout && StringUtil.equals(_localAddr, other._localAddr)
                    && _localPort == other._localPort && _sendBufferSize == other._sendBufferSize
                    && _recvBufferSize == other._recvBufferSize;
        }
        return false;
    }

    /**
     * Uses only the host name, or the first address when there is no host name, so objects that
     * are equal under equals() still hash alike.
     */
    @Override
    public int hashCode() {
        if (_host == null) {
            if (_addresses == null) {
                return 0;
            }
            return _addresses.get(0).hashCode();
        }
        return _host.hashCode();
    }

    /**
     * Like equals(), but ignores addresses, cookie, timeout, buffer sizes and certificate, and
     * compares only the endpoint and how it is reached.
     */
    public boolean hasSameTarget(ConnectionDetails other) {
        return ObjectUtil.equals(_host, other._host) && _port == other._port && _ipVersion == other._ipVersion
                && _allowUntrustedServer == other._allowUntrustedServer && _encrypt == other._encrypt
                && _useHttp == other._useHttp && StringUtil.equals(_localAddr, other._localAddr)
                && _localPort == other._localPort;
    }

    @Override
    public String toString() {
        return "[host=" + hostName() + ", port=" + port() + ", encrypted=" + encrypt() + "]";
    }

    public CertificateEntry certificateEntry() {
        return _ce;
    }
}
