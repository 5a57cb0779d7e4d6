/*
 * Carries a proxy host, port and optional credentials, keeping both the names and a resolved
 * socket address.
 */
package arc.mf.client;

import arc.exception.ThrowableUtil;
import arc.network.HostAddress;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class ProxyDetails {

    private final InetSocketAddress _socketAddress;
    private final String _hostName;
    private final int _port;
    private final String _userName;
    private final String _password;

    /**
     * Resolves the host name at construction through HostAddress, so an unknown host fails here,
     * rethrown unchecked, rather than at first use.
     */
    public ProxyDetails(String hostName, int port, String userName, String password) {

        _socketAddress = createSocketAddress(hostName,port);
        _hostName = hostName;
        _port = port;
        _userName = userName;
        _password = password;
    }

    /**
     * Host name and port are taken from the given address; getHostName may do a reverse lookup
     * when the address was built from a literal IP.
     */
    public ProxyDetails(InetSocketAddress socketAddress, String userName, String password) {

        _socketAddress = socketAddress;
        _hostName = socketAddress.getHostName();
        _port = socketAddress.getPort();
        _userName = userName;
        _password = password;
    }

    public InetSocketAddress socketAddress() {
        return _socketAddress;
    }

    public String hostName() {

        return _hostName;
    }

    public int port() {

        return _port;
    }

    public String userName() {
        return _userName;
    }

    public String password() {
        return _password;
    }

    private InetSocketAddress createSocketAddress(String hostName, int port) {

        try {
            return new InetSocketAddress(HostAddress.getByName(hostName), port);
        } catch (UnknownHostException e) {
            throw ThrowableUtil.rethrowAsUnchecked(e);
        }
    }
}
