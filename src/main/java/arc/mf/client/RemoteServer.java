/*
 * Client for a remote server reached over plain TCP or HTTP, with optional TLS and an optional
 * proxy. The inner Connection opens its network socket on construction, trying each resolved
 * server address in turn. It sends and receives messages on that socket and marks it for reopening
 * after an IO failure, after a long idle HTTP gap, or when the server asks for it. The outer class
 * caches service definitions that are used to check each call before it runs. It also diverts
 * large inputs and cluster outputs to cluster nodes, each through its own token-secured
 * connection. Static defaults for buffer sizes and a one-time network setup are shared by all
 * instances.
 */
package arc.mf.client;

import arc.clock.SystemClock;
import arc.exception.AbortedException;
import arc.exception.TransientIOFailure;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.mf.client.gui.CertificateEntry;
import arc.mf.client.resource.Resource;
import arc.mf.client.resource.ResourceFactory;
import arc.mf.client.resource.ResourceRegistry;
import arc.network.HostAddress;
import arc.network.Network;
import arc.network.secure.ExternalKeyStoreManager;
import arc.network.secure.IdentityRepository;
import arc.network.secure.KeyManagerProvider;
import arc.network.secure.KeyStoreManager;
import arc.network.secure.NotifyingTrustManagerProvider;
import arc.network.secure.PermissiveTrustManagerProvider;
import arc.network.secure.SslContextFactory;
import arc.network.secure.TrustManagerListener;
import arc.network.secure.TrustManagerProvider;
import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;
import arc.network.transport.tcp.TcpTransportLayer;
import arc.streams.StreamCopy;
import arc.utils.CanAbort;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Represents a server that clients can connect to and communicate with by
 * executing services. Clients are authenticated using the connect() or
 * connectWithToken() methods.
 * 
 * Communication has three phases:
 * 
 * <ol>
 * <li>Open a connection using open()</li>
 * <li>Execute one or more commands using execute()</li>
 * <li>Close a connection by calling close()</li>
 * </ol>
 * 
 * @see ServerClient.Connection
 */
public class RemoteServer extends ServerClient {

    public static final int DEFAULT_TCPIP_PORT = 1967;

    public static final int DEFAULT_HTTP_PORT = 80;

    public static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Request path handed to Network.setHttpURL by the one-time initializeNetwork step.
     */
    public static final String HTTP_MFLUX_SVC_URL = "/__mflux_svc__/";

    /**
     * Values for the ipVersion arguments of the factory methods and constructors; the createHttp
     * and createHttps overloads without a version pass IPV_ANY.
     */
    public static final int IPV_ANY = 0;

    public static final int IPV_4 = 4;

    public static final int IPV_6 = 6;

    /**
     * Returned by supportedOutputProtocols; "cluster" is also the only protocol name that
     * receiveOutput acts on.
     */
    public static final List<String> SUPPORTED_FEATURES = ListUtil.list(new String[] { "cluster" });

    /**
     * Connection failure raised by establishConnection, carrying the ConnectionDetails so the
     * message can name every address that was tried.
     */
    public static class ExConnect extends TransientIOFailure {

        private static final long serialVersionUID = 8827591931270263005L;

        public ExConnect(ConnectionDetails cd, Throwable t) {

            super(message(cd, t), t);
        }

        /**
         * Builds text such as "Cannot connect to server h using port 1967: refused". The bracketed
         * list of all addresses is added only when more than one address was resolved, and the
         * cause text is added only when the cause and its message are both non-null.
         */
        private static String message(ConnectionDetails cd, Throwable t) {

            StringBuilder sb = new StringBuilder();

            sb.append("Cannot connect to server ").append(cd.hostAddressOrName());
            if (cd.numberOfResolvedAddresses() > 1) {
                sb.append(" or any of ").append("[").append(cd.allHostAddressesOrName()).append("]");
            }
            sb.append(" using port ").append(cd.port());
            if (t != null) {
                String tmsg = t.getMessage();
                if (tmsg != null) {
                    sb.append(": ").append(tmsg);
                }
            }
            return sb.toString();
        }

    }

    /**
     * Non-static inner exception, so creating it needs an enclosing RemoteServer; it keeps the
     * socket address for callers through address().
     */
    public class ExSSLConnect extends Exception {

        private static final long serialVersionUID = -6477186943434301091L;

        private InetSocketAddress _addr;

        public ExSSLConnect(InetSocketAddress addr) {

            super("Cannot connect to server " + addr.getAddress() + " using port "
                    + addr.getPort() + " and SSL");
            _addr = addr;
        }

        public InetSocketAddress address() {

            return _addr;
        }
    }

    /**
     * Wrapped in ExRetry by send and receive when the Connection holds no network socket at the
     * time of the call.
     */
    public class ExConnectionShutdown extends Exception {

        private static final long serialVersionUID = -499539900970067986L;

        public ExConnectionShutdown() {

            super("Connection that has been shut down/closed");
        }
    }

    /**
     * One service as described by the server; loadServices fills the cache with these and
     * checkExecutePreconditions reads their input and output bounds.
     */
    public static class Service {

        private String _name;

        private String _description;

        private int _minIn;

        private int _maxIn;

        private int _minOut;

        private int _maxOut;

        private XmlDoc.Element _defn;

        private String _access;

        private String _emodeName;

        private boolean _canAbort;

        public String name() {

            return _name;
        }

        public String description() {

            return _description;
        }

        public XmlDoc.Element definition() {

            return _defn;
        }

        /**
         * True if either bound is positive; for example, min 0 and max 1 gives true.
         */
        public boolean hasInputs() {

            return minNumberOfInputs() > 0 || maxNumberOfInputs() > 0;
        }

        public int minNumberOfInputs() {

            return _minIn;
        }

        public int maxNumberOfInputs() {

            return _maxIn;
        }

        public boolean hasOutputs() {

            return minNumberOfOutputs() > 0 || maxNumberOfOutputs() > 0;
        }

        public int minNumberOfOutputs() {

            return _minOut;
        }

        public int maxNumberOfOutputs() {

            return _maxOut;
        }

        public String access() {

            return _access;
        }

        public String executeModeName() {

            return _emodeName;
        }

        public boolean canAbort() {

            return _canAbort;
        }

        /**
         * Name-only form built from system.service.list, so every count stays 0. Against these
         * bounds checkExecutePreconditions rejects any call with inputs, or with a finite maxOut
         * above 0.
         */
        public Service(String name) {

            _name = name;
        }

        /**
         * Parses a system.service.describe entry. A missing data element sets all four counts to
         * 0, and so does a missing individual count. The execute mode defaults to "local" and
         * can-abort defaults to false. The name attribute must be present.
         */
        public Service(XmlDoc.Element defn) throws Throwable {

            _name = defn.attribute("name").value();
            _description = defn.value("description");

            XmlDoc.Element e = defn.element("data");
            if (e == null) {
                _minIn = 0;
                _maxIn = 0;
                _minOut = 0;
                _maxOut = 0;
            } else {
                _minIn = e.intValue("in-min", 0);
                _maxIn = e.intValue("in-max", 0);
                _minOut = e.intValue("out-min", 0);
                _maxOut = e.intValue("out-max", 0);
            }

            _defn = defn.element("definition");
            _access = defn.value("access");
            _emodeName = defn.stringValue("execute", "local");
            _canAbort = defn.booleanValue("can-abort", false);
        }
    }

    /**
     * A logical connection holding at most one NetworkConnection at a time; establishConnection
     * replaces that socket when a reconnect is needed. _createNewConnection asks the next send to
     * reconnect first. _atime holds the time of the last HTTP send or connect. _discarded is set
     * by a discarding shutdown, and from then on nc() and setConnection refuse to work.
     */
    public class Connection extends ServerClient.Connection {

        private NetworkConnection _nc;

        private InetAddress _connectedAddress;

        private String _did;

        private boolean _useHttp;

        private int _httpProto;

        private boolean _createNewConnection;

        private long _atime;

        private final LastServerCertificateListener _listener = new LastServerCertificateListener();
        
        private boolean _discarded;

        /**
         * Connects at once. If that fails, super.close() runs before the error is rethrown, so a
         * half-built connection is closed through the base class.
         */
        private Connection() throws Throwable {
            super(RemoteServer.this);
            _createNewConnection = false;
            _atime = -1;
            _did = null;
            _useHttp = _connectionDetails.useHttp();
            _httpProto = _connectionDetails.httpProtocol();
            try {
                establishConnection();
            } catch (Throwable t) {
                super.close();
                throw t;
            }
        }

        public RemoteServer server() {
            return RemoteServer.this;
        }

        /**
         * The destination ID is set by each establishConnection, either from the connected address
         * or from the host name.
         */
        @Override
        protected synchronized String destinationID() {
            return _did;
        }

        @Override
        protected synchronized boolean active() {
            if (_nc == null) {
                return false;
            }
            return true;
        }

        /**
         * The base shutdown runs first, then the socket is closed. The discard flag is stored
         * afterwards, so any later setConnection closes and rejects a newly opened socket.
         */
        @Override
        protected synchronized void shutdown(boolean releaseResources, boolean discard)
                throws Throwable {
            super.shutdown(releaseResources, discard);
            discardConnection();
            _discarded = discard;
        }

        /**
         * Closes any previous socket before installing nc. After a discarding shutdown, the
         * incoming socket is closed here rather than kept, and an exception is thrown instead.
         */
        private synchronized void setConnection(NetworkConnection nc) throws Throwable {

            discardConnection();
            if (_discarded) {
                nc.close();
                throw new Exception("Connection has been discarded");
            }
            _nc = nc;
            _connectedAddress = nc.otherPartyAddress();
        }

        private synchronized void discardConnection() throws Throwable {

            if (_nc != null) {
                _nc.close();
                _nc = null;
                _connectedAddress = null;
            }
        }

        /**
         * True when no socket is held or after a discarding shutdown.
         */
        public boolean closedOrDiscarded() {
            if (_nc == null) {
                return true;
            }
            if (_discarded) {
                return true;
            }
            return false;
        }
        /**
         * Returns null when no socket is held, and throws only after a discard; send and receive
         * turn the null into an ExRetry.
         */
        private synchronized NetworkConnection nc() throws Throwable {
            if (_discarded) {
                throw new Exception("Connection has been discarded");
            }
            return _nc;
        }


        /**
         * Abort flag for stream copies, holding the byte interval it was built with. The flag is
         * volatile so that an abort() call on one thread is seen by the copying thread.
         */
        private class IoAbortCheck implements CanAbort, StreamCopy.AbortCheck {

            private long _btc;

            private volatile boolean _aborted = false;

            public IoAbortCheck(long btc) {

                _btc = btc;
            }

            @Override
            public long bytesToCopyBeforeChecking() {

                return _btc;
            }

            @Override
            public boolean hasBeenAborted() {

                return _aborted;
            }

            @Override
            public void abort() throws Throwable {

                _aborted = true;
            }
        }

        /**
         * Sends one request, first reconnecting if a reconnect is pending. An arc.network.ExIO
         * during the send marks the socket for replacement and is rethrown as ExRetry, so a retry
         * goes out on a fresh socket. Example: _atime 1000 and now 12500 gives dt 11500, which is
         * over 10000, so a multi-packet HTTP request opens a new connection first.
         */
        protected void send(OutMessage request, ProgressMonitor pm)
                throws Throwable {

            NetworkConnection nc = nc();
            // The idle check applies only to HTTP requests with more than one packet, and only
            // when no reconnect is already pending.
            if (!_createNewConnection && _useHttp) {
                if (request.nbOfPackets() > 1) {
                    long dt = SystemClock.currentTimeMillis() - _atime;

                    // If the HTTP connection has been idle for longer than
                    // 10 seconds, then create a new connection.
                    if (dt > 10000) {
                        _createNewConnection = true;
                    }
                }
            }
            if (_createNewConnection) {
                nc = establishConnection();
            } else {
                if (nc == null) {
                    throw new ExRetry(new ExConnectionShutdown());
                }
            }

            try {

                StreamCopy.AbortCheck ac = null;
                // With a progress monitor, the copy polls pm.abort() so a caller can cancel a long
                // send; without one, no abort check is passed.
                if (pm != null) {

                    ac = new StreamCopy.AbortCheck() {

                        public boolean hasBeenAborted() {
                            return pm.abort();
                        }

                        public long bytesToCopyBeforeChecking() {
                            return 0;
                        }
                    };
                }

                if (_useHttp) {

                    // The proxy flag follows whether a proxy address is set. A cookie given
                    // through setHttpCookie takes precedence over the one in the connection
                    // details.
                    boolean viaProxy = _proxyAddress != null;
                    String host = _connectionDetails.hostName();
                    int port = _connectionDetails.port();
                    String cookie = (_httpCookie == null) ? _connectionDetails
                            .httpCookie() : _httpCookie;

                    Network.sendHttp(host, port,
                        _httpProto, viaProxy, _proxyUser, _proxyPass, cookie, nc, request,
                            pm, ac);

                    // Refreshes the idle timer that the multi-packet check above compares against.
                    _atime = SystemClock.currentTimeMillis();
                } else {
                    Network.send(nc, request, ac);
                }
            } catch (arc.network.ExIO t) {
                _createNewConnection = true;
                throw new ExRetry(t);
            }
        }

        /**
         * Waits up to the given time for the next message, and a socket timeout surfaces as
         * ExReceiveTimeout. For HTTP only, a response asking to close after execute, or an ExIO,
         * marks the socket for replacement before the next send; an ExIO is also rethrown as
         * ExRetry. On TCP an ExIO is not caught here.
         */
        protected InMessage receive(int timeoutInMilliSeconds)
                throws Throwable {

            InMessage response;

            NetworkConnection nc = nc();
            if (nc == null) {
                throw new ExRetry(new ExConnectionShutdown());
            }

            // The timeout stays set on the socket after this call; handle() saves and restores it
            // around its own zero timeout.
            nc.setWaitTimeout(timeoutInMilliSeconds);
            try {

                if (!_useHttp) {
                    response = Network.next(nc.input());
                } else {
                    try {
                        response = Network.nextHttp(nc.input());
                        if (response.closeAfterExecute()) {
                            _createNewConnection = true;
                        }
                    } catch (arc.network.ExIO t) {
                        _createNewConnection = true;
                        throw new ExRetry(t);
                    }
                }
            } catch (SocketTimeoutException ste) {
                throw new ExReceiveTimeout();
            }
            return response;
        }

        /**
         * Gives the protocol handler the raw output and input streams of the current socket. It
         * uses _nc directly, so it throws when no socket is held.
         */
        @Override
        protected void handle(NetworkProtocolHandler nph) throws Throwable {

            if (_nc == null) {
                throw new IOException("Network connection not established.");
            }
            /*
             * set the receive timeout to 0 while we're reading the input stream
             * out.
             */
            int pnt = _nc.setWaitTimeout(0);
            try {
                nph.handle(_nc.output(0), _nc.input());
            } finally {
                /* reset the receive timeout to the previous value. */
                _nc.setWaitTimeout(pnt);
            }
        }

        /**
         * Loads the service cache only when global precondition checking is on. forceReload is
         * false, so only the first connection of this server fetches the list.
         */
        @Override
        protected void postConnect(ServerClient.Connection cxn, boolean reconnect)
                throws Throwable {

            if (ServerClient.checkPreconditions()) {
                loadServices(cxn, false);
            }
        }

        /**
         * Logon is passed through because the service cache is filled only after logon; every
         * other call is checked against the cached definitions.
         */
        @Override
        protected void checkExecutePreconditions(String service, String args, int nbInputs,
                int minOut, int maxOut) throws Throwable {

            // The logon runs before postConnect loads the services, so it is not checked.
            if (!service.equals(SERVICE_LOGON)) {
                RemoteServer.this.checkExecutePreconditions(service, args, nbInputs, minOut, maxOut);
            }
        }

        /**
         * Same as postConnect, but forces a fresh fetch of the service definitions.
         */
        @Override
        public void refreshCachedData(ServerClient.Connection cxn) throws Throwable {

            if (ServerClient.checkPreconditions()) {
                loadServices(cxn, true);
            }
        }

        /**
         * Certificate chain accepted in the most recent TLS handshake. It is null before a
         * handshake, after each reconnect clears it, or when encryption is off.
         */
        public X509Certificate[] serverCertificates() {

            return _listener.certificates();
        }

        /**
         * Opens a new socket and installs it. The old socket is closed first and the certificate
         * listener is cleared, and a new SSL context is built on each call when encryption is on.
         * With a proxy there is a single attempt by host name. Otherwise up to two passes run over
         * the resolved addresses, and the per-address fail times kept in ConnectionDetails decide
         * which addresses each pass tries.
         */
        private NetworkConnection establishConnection() throws Throwable {

            discardConnection();
            InetSocketAddress proxy = _proxyAddress;
            NetworkConnection nc;
            _listener.clear();
            SSLContext sslContext = null;
            if (_connectionDetails.encrypt()) {
                sslContext = createContext(_connectionDetails.allowUntrustedServer(), _listener,
                        _connectionDetails.certificateEntry());
            }

            try {

                if (proxy != null) {
                    nc = _tl.createSource(_connectionDetails.localInetAddress(),
                            _connectionDetails.localBindPort(), _connectionDetails.hostName(),
                            _connectionDetails.port(), proxy.getAddress(), proxy.getPort(),
                            _proxyUser, _proxyPass, _connectionDetails.encrypt(), sslContext,
                            _connectionDetails.connectTimeout());
                } else {
                    Throwable error = null;
                    int nbTried = 0;
                    // A single timestamp for this whole call, so every failure recorded here
                    // carries the same time and the second pass can tell them apart from failures
                    // recorded earlier.
                    long now = SystemClock.currentTimeMillis();
                    int addressCount = _connectionDetails.numberOfAddresses();

                    // 1st attempt on non-failed connections
                    nc = null;
                    // First pass: addresses not currently marked failed, in order, stopping at the
                    // first success, whose fail time is then cleared.
                    for (int i = 0; i < addressCount; i++) {
                        try {
                            if (!_connectionDetails.failed(i)) {
                                nbTried++;
                                InetSocketAddress sa = _connectionDetails.socketAddress(i);
                                nc = _tl.createSource(_connectionDetails.localInetAddress(),
                                        _connectionDetails.localBindPort(), sa.getAddress(),
                                        sa.getPort(), _connectionDetails.encrypt(), sslContext,
                                        _connectionDetails.connectTimeout());
                                error = null;
                                _connectionDetails.clearFailTime(i);
                                break;
                            }
                        } catch (Throwable t) {
                            // Only the first error of this call is kept as the reason; later
                            // failures just record their fail time.
                            if (error == null) {
                                error = t;
                                _connectionDetails.setLastFailReason(error);
                            }
                            _connectionDetails.recordFailTime(i, now);
                        }
                    }
                    // 2nd attempt on connections that failed before this
                    // attempt started
                    if (nc == null && nbTried != addressCount) {
                        for (int i = 0; i < addressCount; i++) {
                            try {
                                if (_connectionDetails.failedBefore(i, now)) {
                                    InetSocketAddress sa = _connectionDetails.socketAddress(i);
                                    nc = _tl.createSource(_connectionDetails.localInetAddress(),
                                            _connectionDetails.localBindPort(), sa.getAddress(),
                                            sa.getPort(), _connectionDetails.encrypt(), sslContext,
                                            _connectionDetails.connectTimeout());
                                    error = null;
                                    _connectionDetails.clearFailTime(i);
                                    break;
                                }
                            } catch (Throwable t) {
                                if (error == null) {
                                    error = t;
                                    _connectionDetails.setLastFailReason(error);
                                }
                                _connectionDetails.recordFailTime(i, now);
                            }
                        }
                    }

                    // When nothing connected, the stored last failure reason is used as the cause.
                    // This covers the case where no address was tried at all, so no error was set
                    // in this call; if there is still no reason, ExConnect is thrown without a
                    // cause.
                    if (nc == null) {
                        // last error
                        error = _connectionDetails.lastFailReason();
                    }

                    if (error != null) {
                        throw new ExConnect(_connectionDetails, error);
                    } else if (nc == null) {
                        throw new ExConnect(_connectionDetails, null);
                    }
                }
            } catch (TransportLayer.ExConnect ce) {
                throw new ExConnect(_connectionDetails, ce.getCause());
            } catch (Throwable t) {
                throw t;
            }
            // Buffer sizes are chosen in order: the connection details first, then this server's
            // own setting, then the static default; if none is set, the socket is left untouched.
            if (nc != null) {
                boolean setSend = false;
                if (_connectionDetails.sendBufferSizeHasBeenSet()) {
                    nc.setSendBufferSize(_connectionDetails.sendBufferSize());
                    setSend = true;
                }
                boolean setRecv = false;
                if (_connectionDetails.recvBufferSizeHasBeenSet()) {
                    nc.setRecvBufferSize(_connectionDetails.recvBufferSize());
                    setRecv = true;
                }
                if (!setSend) {
                    Integer sbs = RemoteServer.this.sendBufferSize();
                    if (sbs == null) {
                        sbs = RemoteServer.defaultSendBufferSize();
                    }
                    if (sbs != null) {
                        nc.setSendBufferSize(sbs);
                    }
                }
                if (!setRecv) {
                    Integer rbs = RemoteServer.this.recvBufferSize();
                    if (rbs == null) {
                        rbs = RemoteServer.defaultReceiveBufferSize();
                    }
                    if (rbs != null) {
                        nc.setRecvBufferSize(rbs);
                    }
                }
            }
            _did = _connectedAddress == null ? _connectionDetails.hostName() : _connectedAddress
                    .toString();
            // Clears the pending-reconnect flag and restarts the idle timer before installing the
            // socket, so the next send does not reconnect again straight away.
            _createNewConnection = false;
            _atime = SystemClock.currentTimeMillis();
            setConnection(nc);
            return nc;
        }

        /**
         * Applies to the current socket only and needs a connection; the next reconnect sets sizes
         * again from the details and defaults.
         */
        @Override
        public int setSendBufferSize(int size) throws Throwable {
            return _nc.setSendBufferSize(size);
        }

        @Override
        public int setRecvBufferSize(int size) throws Throwable {
            return _nc.setRecvBufferSize(size);
        }

        /**
         * Returns -1 when no socket is held; the receive size below follows the same rule.
         */
        @Override
        public int sendBufferSize() throws Throwable {

            return _nc == null ? -1 : _nc.sendBufferSize();
        }

        @Override
        public int recvBufferSize() throws Throwable {

            return _nc == null ? -1 : _nc.recvBufferSize();
        }

    }

    /**
     * Trust listener that keeps the certificate chain of the last server accepted during a TLS
     * handshake. Client chains are ignored. The methods are synchronized so a reader never sees a
     * chain that is only half copied.
     */
    private static class LastServerCertificateListener implements TrustManagerListener {

        private X509Certificate[] _certificates;

        public synchronized X509Certificate[] certificates() {

            return _certificates;
        }

        public synchronized void clear() {

            _certificates = null;
        }

        @Override
        public synchronized void allowedServer(X509Certificate[] certificates, String authType) {

            /*
             * Copy the array.
             */
            _certificates = new X509Certificate[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                _certificates[i] = certificates[i];
            }
        }

        @Override
        public void allowedClient(X509Certificate[] certificates, String authType) {

            /*
             * Ignored.
             */
        }

    }

    /**
     * HTTP transport with no encryption and no preference of IP version.
     */
    public static RemoteServer createHttp(String host, int port) {
        return createHttp(IPV_ANY, host, port);
    }

    public static RemoteServer createHttp(int ipVersion, String host, int port) {

        ConnectionDetails details = new ConnectionSpec().setTransportType(TransportType.HTTP)
                .setIpVersion(ipVersion).setHostName(host).setPort(port).build();
        return new RemoteServer(details);
    }

    public static RemoteServer createHttps(String host, int port) {
        return createHttps(IPV_ANY, host, port);
    }

    /**
     * HTTPS is expressed as the HTTP transport with encryption switched on.
     */
    public static RemoteServer createHttps(int ipVersion, String host, int port) {

        ConnectionDetails details = new ConnectionSpec().setTransportType(TransportType.HTTP)
                .setEncrypt(true).setIpVersion(ipVersion).setHostName(host).setPort(port).build();
        return new RemoteServer(details);
    }

    /**
     * Builds the ConnectionDetails from the spec at this point, so later changes to the spec do
     * not reach this server.
     */
    public static RemoteServer create(ConnectionSpec spec) {

        return new RemoteServer(spec.build());
    }

    /**
     * Defaults to the shared TCP transport layer with no proxy and an empty service cache. It also
     * runs the static network setup, which takes effect only once for all instances.
     */
    public RemoteServer(ConnectionDetails connectionDetails) {

        super(connectionDetails.hostName(), false);
        _tl = TcpTransportLayer.INSTANCE;
        _connectionDetails = connectionDetails;
        _proxyHost = null;
        _proxyAddress = null;
        _proxyUser = null;
        _proxyPass = null;
        _loadedServices = false;
        initializeNetwork();
    }

    public RemoteServer(InetSocketAddress address, boolean useHttp, boolean encrypt) {
        this(new ConnectionSpec().setSocketAddress(address).setUseHttp(useHttp)
                .setEncrypt(encrypt).build());
    }

    public RemoteServer(String host, int port, boolean useHttp, boolean encrypt) {
        this(new ConnectionSpec().setHostName(host).setPort(port).setUseHttp(useHttp)
                .setEncrypt(encrypt).build());
    }

    public RemoteServer(int proto, String host, int port, boolean useHttp, boolean encrypt) {
        this(new ConnectionSpec().setHostName(host).setPort(port).setIpVersion(proto)
                .setUseHttp(useHttp).setEncrypt(encrypt).build());
    }

    public void enableConnectionPooling() {

        super.setConnectionPooling(true);
    }

    public void disableConnectionPooling() {

        super.setConnectionPooling(false);
    }

    public TransportLayer transportLayer() {

        return _tl;
    }

    public void setTransportLayer(TransportLayer tl) {

        _tl = tl;
    }

    /**
     * Returns null when no proxy host is set; otherwise it builds a new ProxyDetails on each call
     * from the stored address and credentials.
     */
    public ProxyDetails proxy() {

        if (_proxyHost == null) {
            return null;
        }
        return new ProxyDetails(_proxyAddress, _proxyUser, _proxyPass);
    }

    /**
     * A null argument removes the proxy address; otherwise the address and the credentials are
     * both replaced, even when the credentials are null.
     */
    public void setProxy(ProxyDetails proxyDetails) {
        if (proxyDetails == null) {
            clearProxyAddress();
        } else {
            setProxyAddress(proxyDetails.socketAddress());
            setProxyUser(proxyDetails.userName(), proxyDetails.password());
        }
    }

    public boolean usingProxy() {

        if (_proxyHost == null) {
            return false;
        }
        return true;
    }

    public String proxyHost() {

        return _proxyHost;
    }

    public int proxyPort() {

        if (_proxyAddress == null) {
            return -1;
        }
        return _proxyAddress.getPort();
    }

    public InetSocketAddress proxyAddress() {

        return _proxyAddress;
    }

    /**
     * The proxy host name comes from InetSocketAddress.getHostName, which may do a reverse lookup
     * when the address was built from an IP.
     */
    public void setProxyAddress(InetSocketAddress address) {

        _proxyHost = address.getHostName();
        _proxyAddress = address;
    }

    /**
     * Resolves the host straight away through HostAddress, so a name that cannot be resolved fails
     * here rather than at connect time.
     */
    public void setProxyAddress(String host, int port) throws Throwable {
        _proxyHost = host;
        _proxyAddress = new InetSocketAddress(HostAddress.getByName(host), port);
    }

    /**
     * Only the address is cleared; any proxy user and password stay stored.
     */
    public void clearProxyAddress() {

        _proxyHost = null;
        _proxyAddress = null;
    }

    public String proxyUser() {

        return _proxyUser;
    }

    public String proxyPassword() {

        return _proxyPass;
    }

    public void setProxyUser(String user, String password) {

        _proxyUser = user;
        _proxyPass = password;
    }

    /**
     * Takes precedence over the cookie in the connection details on every later HTTP send.
     */
    public void setHttpCookie(String cookie) {

        _httpCookie = cookie;
    }

    public boolean hasSameTarget(RemoteServer rs) {

        return _connectionDetails.hasSameTarget(rs._connectionDetails);
    }

    /**
     * Accepts only http and https URLs. When the URL has no port, 80 or 443 is used; for example,
     * an https URL with no port gives port 443 with encryption on. Only the host, port and
     * encryption are taken from the URL.
     */
    public static RemoteServer create(URL url) throws Throwable {

        String proto = url.getProtocol();
        boolean encrypt;
        if (proto.equalsIgnoreCase("http")) {
            encrypt = false;
        } else if (proto.equalsIgnoreCase("https")) {
            encrypt = true;
        } else {
            throw new Exception("Cannot determine protocol");
        }

        int port = url.getPort();
        if (port == -1) {
            if (proto.equalsIgnoreCase("http")) {
                port = DEFAULT_HTTP_PORT;
            } else if (proto.equalsIgnoreCase("https")) {
                port = DEFAULT_HTTPS_PORT;
            }
        }

        ConnectionDetails connectionDetails = new ConnectionSpec().setHostName(url.getHost())
                .setPort(port).setEncrypt(encrypt).build();
        return new RemoteServer(connectionDetails);
    }

    public int port() {

        return _connectionDetails.port();
    }

    public boolean http() {

        return _connectionDetails.useHttp();
    }

    public boolean encrypt() {

        return _connectionDetails.encrypt();
    }

    public ConnectionDetails connectionDetails() {

        return _connectionDetails;
    }

    public synchronized InetSocketAddress address() throws Throwable {

        return _connectionDetails.socketAddress();
    }

    /**
     * The address the socket actually dials: the proxy when one is set, otherwise the server
     * itself.
     */
    public InetSocketAddress connectAddress() throws Throwable {

        InetSocketAddress sa;
        if (_proxyAddress == null) {
            sa = connectionDetails().socketAddress();
        } else {
            sa = _proxyAddress;
        }
        return sa;
    }

    /**
     * Factory the base class uses for new connections; the constructor connects at once.
     */
    protected ServerClient.Connection createConnection() throws Throwable {

        return new RemoteServer.Connection();
    }

    /**
     * Needs the service cache, which exists only once loadServices has run. Returns null for a
     * name that is not in the cache.
     */
    public Service service(String name) throws Throwable {

        if (_services == null) {
            throw new Exception(
                    "Programming error: to use the RemoteServer.services "
                            + "method, call RemoteServer.setCheckPreconditions(true) "
                            + "before connecting.");
        }
        return _services.get(name);
    }

    public Collection<Service> services() throws Throwable {

        if (_services == null) {
            throw new Exception(
                    "Programming error: to use the RemoteServer.services "
                            + "method, call RemoteServer.setCheckPreconditions(true) "
                            + "before connecting.");
        }
        return _services.values();
    }

    /**
     * Static, so the choice holds for every instance: full system.service.describe entries, or
     * names only from system.service.list.
     */
    public static void setLoadFullServiceDefn(boolean full) {
        _loadFullServiceDefn = full;
    }

    public void loadServices(ServerClient.Connection c, boolean forceReload)
            throws Throwable {

        loadServices(c, null, forceReload);
    }

    /**
     * Does nothing if the cache is already loaded, unless a reload is forced. The map is emptied
     * before the fetch, so after a failure it stays empty with _loadedServices false, and the next
     * call tries again. When a single service is named, only that service ends up in the map.
     */
    public synchronized void loadServices(ServerClient.Connection c, String service,
            boolean forceReload) throws Throwable {

        if (!forceReload && _loadedServices) {
            return;
        }
        if (_services == null) {
            _services = new HashMap<String, Service>();
        }
        _services.clear();
        if (_loadFullServiceDefn || service != null) {
            XmlStringWriter w = new XmlStringWriter();
            if (service != null) {
                w.add("service", service);
            }
            if (forceReload) {
                w.add("reload", true);
            }
            XmlDoc.Element r = c.execute("system.service.describe", w.document(),
                            null, null);
            Collection<XmlDoc.Element> ses = r.elements("service");
            if (ses != null) {
                for (XmlDoc.Element se : ses) {
                    Service svc = new Service(se);
                    _services.put(svc.name(), svc);
                }
            }
        } else {
            XmlDoc.Element r = c.execute("system.service.list", null, null, null);
            Collection<String> ses = r.values("service");
            if (ses != null) {
                for (String s : ses) {
                    Service svc = new Service(s);
                    _services.put(svc.name(), svc);
                }
            }
        }
        _loadedServices = true;
    }

    /**
     * Does nothing if the cache was never loaded. The map is emptied but kept, so service() then
     * returns null instead of throwing.
     */
    public synchronized void clearServices() {

        if (!_loadedServices) {
            return;
        }
        _loadedServices = false;
        _services.clear();
    }

    /**
     * Checks one call against the cached bounds. With no inputs, the check fails only when the
     * service needs at least one. Otherwise the count must lie within min..max; for example, a
     * range of 1..2 with 3 inputs fails. The caller's minOut must cover the service minimum.
     * Integer.MAX_VALUE as maxOut skips the upper check; any other maxOut must not exceed the
     * service maximum.
     */
    private void checkExecutePreconditions(String service, String args, int nbInputs,
            int minOut, int maxOut) throws Throwable {

        if (_services == null) {
            throw new Exception("Programming error: to use the "
                    + "RemoteServer.checkExecutePreconditions "
                    + "method, call RemoteServer.setCheckPreconditions(true) "
                    + "before connecting.");
        }
        Service svc = _services.get(service);
        if (svc == null) {
            // These two services may be called before the cache holds them, so they are allowed
            // even when missing.
            if (service.equals("system.logon")
                    || service.equals("system.service.describe")) {
                return;
            }
            throw new ExServiceNotFound(service);
        }
        if (nbInputs == 0) {
            if (svc.minNumberOfInputs() > 0) {
                throw new ExInputMismatch(service, svc.minNumberOfInputs(),
                        svc.maxNumberOfInputs(), 0);
            }
        } else {
            if ((nbInputs < svc.minNumberOfInputs())
                    || (nbInputs > svc.maxNumberOfInputs())) {
                throw new ExInputMismatch(service, svc.minNumberOfInputs(),
                        svc.maxNumberOfInputs(), nbInputs);
            }
        }

        if (svc.minNumberOfOutputs() > minOut) {
            throw new ExOutputMismatch(service, svc.minNumberOfOutputs(),
                    svc.maxNumberOfOutputs(), minOut);
        }
        if (maxOut != Integer.MAX_VALUE) {
            if (svc.maxNumberOfOutputs() < maxOut) {
                throw new ExOutputMismatch(service, svc.minNumberOfOutputs(),
                        svc.maxNumberOfOutputs(), maxOut);
            }
        }
    }

    /**
     * Runs once per process: static synchronized so concurrent constructors cannot both do it. It
     * sets the HTTP request path and registers a "cluster" resource factory whose create returns
     * null.
     */
    private static synchronized void initializeNetwork() {

        if (_initializedNetwork) {
            return;
        }
        Network.setHttpURL(HTTP_MFLUX_SVC_URL);
        ResourceRegistry.add("cluster", new ResourceFactory() {
            @Override
            public Resource create(XmlDoc.Element re) throws Throwable {
                return null;
            }
        });
        _initializedNetwork = true;
    }

    /**
     * Key managers come from the identity repository, unless the certificate entry names a key
     * store type, in which case an external store is used. Trust starts from the trust repository.
     * It is wrapped to be permissive when untrusted servers are allowed, and then wrapped to
     * notify the listener of each chain it accepts.
     */
    private static SSLContext createContext(boolean allowUntrustedServer,
            TrustManagerListener listener, CertificateEntry ce) {

        KeyManagerProvider keyManagerProvider = SecurityRepositories.identityRepository();
        if (ce != null && StringUtil.hasValue(ce.keyStoreType())) {
            KeyStoreManager ksm = new ExternalKeyStoreManager(ce.keyStoreType());
            keyManagerProvider = new IdentityRepository(ksm);
        }
        TrustManagerProvider trustManagerProvider = SecurityRepositories.trustRepository();
        if (allowUntrustedServer) {
            trustManagerProvider = new PermissiveTrustManagerProvider(trustManagerProvider);
        }
        if (listener != null) {
            trustManagerProvider = new NotifyingTrustManagerProvider(trustManagerProvider,
                    listener);
        }
        SslContextFactory sslContextFactory = new SslContextFactory(keyManagerProvider,
                trustManagerProvider);
        return sslContextFactory.createContext();
    }

    public static ServerClient.Connection connect(Configuration cfg) throws Throwable {

        return connect(cfg, true);
    }

    /**
     * Checks that transport, host and port are set. HTTPS keeps the default untrusted-server
     * setting, the TRUSTED and UNTRUSTED variants set it explicitly, and any other transport maps
     * to TCPIP. A token takes precedence when authenticating. Without a token, domain, user and
     * password must all be present, otherwise the connection is returned unauthenticated.
     */
    public static ServerClient.Connection connect(Configuration cfg, boolean pooled)
            throws Throwable {

        Configuration.Transport tp = cfg.transport();
        if (tp == null) {
            throw new Exception("Transport has not been specified in connection configuration");
        }
        if (cfg.host() == null) {
            throw new Exception("Host has not been specified in connection configuration");
        }
        if (cfg.port() == -1) {
            throw new Exception("Port has not been specified in connection configuration");
        }
        boolean allowUntrustedServer = ConnectionSpec.DEFAULT_ALLOW_UNTRUSTED_SERVER;
        TransportType type;
        if (tp.equals(Configuration.Transport.HTTP)) {
            type = TransportType.HTTP;
        } else if (tp.equals(Configuration.Transport.HTTPS)) {
            type = TransportType.HTTPS;
        } else if (tp.equals(Configuration.Transport.HTTPS_TRUSTED)) {
            type = TransportType.HTTPS;
            allowUntrustedServer = false;
        } else if (tp.equals(Configuration.Transport.HTTPS_UNTRUSTED)) {
            type = TransportType.HTTPS;
            allowUntrustedServer = true;
        } else {
            type = TransportType.TCPIP;
        }
        ConnectionDetails connectionDetails = new ConnectionSpec().setHostName(cfg.host())
                .setPort(cfg.port()).setTransportType(type)
                .setAllowUntrustedServer(allowUntrustedServer).build();
        RemoteServer s = new RemoteServer(connectionDetails);
        s.setConnectionPooling(pooled);
        if (cfg.proxyHost() != null) {
            s.setProxyAddress(cfg.proxyHost(), cfg.proxyPort());
            if (cfg.proxyUser() != null) {
                s.setProxyUser(cfg.proxyUser(), cfg.proxyPassword());
            }
        }
        ServerClient.Connection cxn = s.open();
        if (cfg.token() == null) {
            if (cfg.domain() != null && cfg.user() != null
                    && cfg.password() != null) {
                cxn.connect(cfg.domain(), cfg.user(), cfg.password());
            }
        } else {
            cxn.connectWithToken(cfg.tokenApp(), cfg.token());
        }
        return cxn;
    }

    /**
     * With a threshold of Long.MAX_VALUE, sendInputs diverts only an input whose length is at
     * least Long.MAX_VALUE.
     */
    public synchronized void disableClusteredIo() {
        _minIoSize = Long.MAX_VALUE;
    }

    /**
     * A null threshold makes the next sendInputs ask the server again.
     */
    public synchronized void enableClusteredIo() {
        _minIoSize = null;
    }

    /**
     * Options for the threshold query that switch off feature determination for that one request.
     */
    private static class NoFeatureRequestOptions extends RequestOptions {

        public static final RequestOptions INSTANCE = new NoFeatureRequestOptions() {

            @Override
            public boolean determineSupportedFeatures() {
                return false;
            }
        };
    }

    /**
     * Reads the cluster threshold once and caches it. The service is executed with if-not-exists
     * set to ignore. A missing min-size in the reply, or any failure, gives Long.MAX_VALUE.
     */
    private synchronized long minSizeToCluster(ServerClient.Connection cxn) throws Throwable {

        if (_minIoSize == null) {
            try {
                XmlStringWriter w = new XmlStringWriter();
                w.add("service", new String[] { "if-not-exists", "ignore", "name", CLUSTER_MIN_IO_SIZE });
                XmlDoc.Element re = cxn.execute(null, "service.execute", w.document(), null,
                        null, NoFeatureRequestOptions.INSTANCE);
                _minIoSize = re.longValue("reply/response/min-size", Long.MAX_VALUE);
            } catch (Throwable t) {
                _minIoSize = Long.MAX_VALUE;
            }
        }
        return _minIoSize;
    }

    @Override
    protected List<String> supportedOutputProtocols() {
        return SUPPORTED_FEATURES;
    }

    /**
     * Returns null unless at least one input is at or above the threshold. If one is, every input,
     * small ones included, is sent through a cluster node. For example, with a threshold of
     * 1000000 and inputs of 10 and 2000000 bytes, both go through nodes. When one of several
     * inputs cannot be placed, a SentInput(0, null) placeholder keeps the list aligned with the
     * inputs.
     */
    @Override
    protected List<SentInput> sendInputs(ServerClient.Connection cxn, List<Input> inputs,
            AuxiliaryConnectionListener auxcl) throws Throwable {

        long minSize = minSizeToCluster(cxn);
        boolean haveMinSize = false;
        for (Input i : inputs) {
            if (i.length() >= minSize) {
                haveMinSize = true;
                break;
            }
        }
        if (!haveMinSize) {
            return null;
        }
        List<SentInput> sis = new ArrayList<SentInput>(inputs.size());
        for (Input i : inputs) {
            SentInput si = createClusterIoJob(cxn, i, auxcl);
            if (si == null) {
                if (inputs.size() == 1) {
                    // A single input already known to be large enough, so
                    // there is no point retrying
                    return null;
                } else {
                    sis.add(new SentInput(0, null));
                }
            } else {
                sis.add(si);
            }
        }
        return sis;
    }

    /**
     * Node details come either from a ClusterNodeInput or from a new server.io.job.create job; the
     * job path returns null when the reply has no ticket or no node. The data is then written to
     * that node over a separate connection secured by the node token. The reply checksum is
     * returned, falling back to the input's own checksum. An abort is rethrown unchanged, and
     * other write errors are wrapped with the node host and port.
     */
    private SentInput createClusterIoJob(ServerClient.Connection cxn, Input i, AuxiliaryConnectionListener auxcl) throws Throwable {

        Long csum = i.checkSum();
        String host;
        int port;
        boolean http;
        boolean encrypt;
        long ticket;
        long nodeTicket;
        String token;

        if (i instanceof ClusterNodeInput) {
            ClusterNodeInput cni = (ClusterNodeInput) i;
            host = cni.host();
            port = cni.port();
            http = cni.http();
            encrypt = cni.encrypt();
            ticket = cni.ticket();
            nodeTicket = cni.nodeTicket();
            token = cni.token();
        } else {
            XmlStringWriter w = new XmlStringWriter();
            w.add("cluster", true);
            if (i.store() != null) {
                w.add("store", i.store());
            }
            if (i.type() != null) {
                w.add("type", i.type());
            }
            if (i.typeExt() != null) {
                w.add("ext", i.typeExt());
            }
            XmlDoc.Element re = cxn.execute("server.io.job.create", w.document());
            ticket = re.longValue("ticket", -1);
            if (ticket == -1) {
                return null;
            }
            XmlDoc.Element ne = re.element("node");
            if (ne == null) {
                return null;
            }
            host = ne.value("host");
            port = ne.intValue("port");
            http = ne.booleanValue("http");
            encrypt = ne.booleanValue("encrypt");
            nodeTicket = ne.longValue("ticket");
            token = ne.stringValue("token");
        }

        RemoteServer rs = ClusterNodes.server(host, port, http, encrypt);
        ServerClient.Connection ccxn = rs.open();
        try {
            if (auxcl != null) {
                auxcl.registerAuxiliaryConnection(ccxn);
            }
            ccxn.setSecurityContext(new SecureToken(token));
            ccxn.setProgressMonitor(cxn.progressMonitor());
            XmlStringWriter ww = new XmlStringWriter();
            ww.add("id", nodeTicket);
            ww.add("complete", true);
            // The offset is sent only when positive, and gen-csum is requested only when the input
            // has no checksum of its own.
            if (i.offset() > 0) {
                ww.add("offset", i.offset());
            }
            if (!i.haveCheckSum()) {
                ww.add("gen-csum", true);
            }
            XmlDoc.Element re;
            try {
                re = ccxn.execute("cluster.io.write", ww.document(), i, null);
                ccxn.close(false);
                return new SentInput(ticket, re.longValue("csum", csum));
            } catch (AbortedException ae) {
                throw ae;
            } catch (Throwable t) {
                throw new IOException("Failed to write data to cluster node: host="
                        + host + ", port=" + port, t);
            }
        } catch (Throwable t) {
            ccxn.close(true);
            throw t;
        } finally {
            if (auxcl != null) {
                auxcl.unregisterAuxiliaryConnection(ccxn);
            }
            ccxn.setProgressMonitor(null);
        }
    }

    /**
     * Only the "cluster" protocol is handled here; outputs under any other protocol name are left
     * alone.
     */
    @Override
    protected void receiveOutput(String protocol, XmlDoc.Element re, Output output,
            XmlDoc.Element outputResult, AuxiliaryConnectionListener auxcl) throws Throwable {

        if (protocol.equalsIgnoreCase("cluster")) {
            receiveClusterOutput(re, output, outputResult, auxcl);
        }
    }

    /**
     * Fetches an output from the cluster node named in the reply. The offset defaults to 0 and the
     * length to Long.MAX_VALUE. The data is read with cluster.io.read over a token-secured
     * connection directly into out, and the security context is cleared afterwards on every path.
     */
    private void receiveClusterOutput(XmlDoc.Element re, Output out, XmlDoc.Element ore, AuxiliaryConnectionListener auxcl)
            throws Throwable {
        long offset = re.longValue("offset", 0);
        long length = re.longValue("length", Long.MAX_VALUE);

        XmlDoc.Element ne = re.element("node");

        String host = ne.value("host");
        int port = ne.intValue("port");
        boolean http = ne.booleanValue("http");
        boolean encrypt = ne.booleanValue("encrypt");
        long tid = ne.longValue("ticket");
        String token = ne.value("token");

        RemoteServer rs = ClusterNodes.server(host, port, http, encrypt);
        ServerClient.Connection cxn = rs.open();

        try {
            if (auxcl != null) {
                auxcl.registerAuxiliaryConnection(cxn);
            }
            cxn.setSecurityContext(new SecureToken(token));
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", tid);
            w.add("offset", offset);
            w.add("length", length);
            w.add("complete", true);
            cxn.executeSupplementalMultiInput(null, "cluster.io.read",
                    w.document(), null, out, ore, null, null);
            cxn.close(false);
        } catch (Throwable t) {
            cxn.close(true);
            throw t;
        } finally {
            if (auxcl != null) {
                auxcl.unregisterAuxiliaryConnection(cxn);
            }
            cxn.setSecurityContext(null);
        }
    }

    private String _proxyHost;

    private InetSocketAddress _proxyAddress;

    private String _proxyUser;

    private String _proxyPass;

    /**
     * When set, replaces the cookie from the connection details on HTTP sends.
     */
    private String _httpCookie = null;

    /**
     * True once loadServices has filled the cache; loadServices and clearServices change it under
     * the instance lock.
     */
    private boolean _loadedServices;

    private static boolean _loadFullServiceDefn = true;

    /**
     * Stays null until the first loadServices, and service(), services() and the precondition
     * check throw while it is null.
     */
    private Map<String, Service> _services = null;

    /**
     * Cluster size threshold in bytes: null means not yet queried, and Long.MAX_VALUE means
     * cluster IO is disabled.
     */
    private Long _minIoSize = null;

    private TransportLayer _tl;

    /**
     * Per-server buffer sizes, used only when the connection details do not set one.
     */
    private Integer _sendBufferSize;

    private Integer _recvBufferSize;

    /**
     * Process-wide fallback buffer sizes, volatile so a change is seen by connections opened on
     * other threads.
     */
    private static volatile Integer _defaultSendBufferSize = null;

    private static volatile Integer _defaultRecvBufferSize = null;
    
    private static final String CLUSTER_MIN_IO_SIZE = "cluster.min.io.size";

    private static boolean _initializedNetwork = false;
    
    private final ConnectionDetails _connectionDetails;

    public static Integer defaultSendBufferSize() {
        return _defaultSendBufferSize;
    }

    public static void setDefaultSendBufferSize(int size) {
        _defaultSendBufferSize = size;
    }

    public static Integer defaultReceiveBufferSize() {
        return _defaultRecvBufferSize;
    }

    public static void setDefaultReceiveBufferSize(int size) {
        _defaultRecvBufferSize = size;
    }

    /**
     * A size in the connection details takes precedence over the one set on this server; the
     * result is null when neither is set.
     */
    public Integer sendBufferSize() {
        if (_connectionDetails.sendBufferSizeHasBeenSet()) {
            return _connectionDetails.sendBufferSize();
        }
        return _sendBufferSize;
    }

    public void setSendBufferSize(int size) {
        _sendBufferSize = size;
    }

    public Integer recvBufferSize() {
        if (_connectionDetails.recvBufferSizeHasBeenSet()) {
            return _connectionDetails.recvBufferSize();
        }
        return _recvBufferSize;
    }

    public void setRecvBufferSize(int size) {
        _recvBufferSize = size;
    }
}
