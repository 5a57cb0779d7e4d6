/*
 * Keeps one process-wide, static server connection for a Swing client and runs service calls over
 * it. Calls made with no connection, or whose session has timed out or whose host address has
 * changed, go back through a login dialog on the event thread and are then retried. Listeners hear
 * about each connect and disconnect, and about the start and end of every remote call. Background
 * tasks run on their own threads and are suspended while the login dialog is up. A keep-alive task
 * pings the server only when no request has gone out for its whole interval.
 */
package arc.mf.client.gui;

import arc.clock.SystemClock;
import arc.exception.FailureInfo;
import arc.exception.ThrowableMapper;
import arc.mf.client.AuthenticationDetails;
import arc.mf.client.ClientTask;
import arc.mf.client.ConnectionDetails;
import arc.mf.client.ConnectionSpec;
import arc.mf.client.ProxyDetails;
import arc.mf.client.RemoteServer;
import arc.mf.client.RequestOptions;
import arc.mf.client.ServerClient;
import arc.mf.client.ServerRoute;
import arc.mf.client.ServiceRequest;
import arc.mf.client.TransportType;
import arc.network.HostAddress;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.awt.Component;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class Session {

    /**
     * Numeric transport ids taken from TransportType, for callers of the deprecated connect
     * overload that takes an int transport; TransportType.fromId turns them back into the enum
     * there.
     */
    public static final int TRANSPORT_HTTP = TransportType.HTTP.id();

    public static final int TRANSPORT_HTTPS = TransportType.HTTPS.id();

    public static final int TRANSPORT_TCPIP = TransportType.TCPIP.id();

    /**
     * Callbacks run in registration order. connected and disconnected may throw, and that aborts
     * the connect or disconnect that called them. beginRemoteExecute and endRemoteExecute are
     * paired around every remote call.
     */
    public interface Listener {

        public void connected(ServerClient.Connection cxn, ConnectionDetails cd) throws Throwable;

        public void beginRemoteExecute(Component c);

        public void endRemoteExecute(Component c);

        public void disconnected(ServerClient.Connection cxn) throws Throwable;
    }

    /**
     * Shared by every static method. doDisconnect clears _server, and establishServerConnection
     * replaces it whenever the connection details differ.
     */
    private static RemoteServer _server = null;

    private static ServerClient.Connection _cxn = null;

    private static List<Listener> _listeners = new ArrayList<Listener>(2);

    /**
     * Applied to ServerClient only when a new RemoteServer is built, and only ever to switch
     * checks on.
     */
    private static boolean _checkPreconditions = false;

    public static void addListener(Listener l) {
        _listeners.add(l);
    }

    public static void removeListener(Listener l) {
        _listeners.remove(l);
    }

    public static void setCheckPreconditions(boolean on) {
        _checkPreconditions = on;
    }

    /**
     * The connection is made first, outside the busy bracket, so the login dialog is not reported
     * as a remote call. A timed-out session triggers a fresh login and the refresh is tried again.
     * The loop ends only by returning or by throwing.
     */
    public static synchronized void refreshKnownServices(Component c) throws Throwable {
        if (_cxn == null) {
            if (!connect("Reconnecting")) {
                throw new Exception("Not connected.");
            }
        }
        incBusy(c);
        boolean attempt = true;
        try {
            while (attempt) {
                try {
                    // The field is read once into a local, so a concurrent keepAlive call that
                    // replaces it cannot change it between the null check and the use.
                    KeepAlive ka = _keepAlive;
                    if (ka != null) {
                        ka.sentMessageToServer();
                    }
                    _cxn.refreshCachedData();
                    return;
                } catch (ServerClient.ExSessionInvalid e) {
                    // Attempt to reconnect
                    if (!connect("Session timed out")) {
                        throw e;
                    }
                }
            }
        } finally {
            decBusy(c);
        }
    }

    /**
     * Called before each remote call and matched by decBusy in a finally block, so every listener
     * sees one end for each begin, even when the call throws.
     */
    private static void incBusy(Component c) {
        if (_listeners == null) {
            return;
        }
        for (int i = 0; i < _listeners.size(); i++) {
            Listener l = _listeners.get(i);
            l.beginRemoteExecute(c);
        }
    }

    private static void decBusy(Component c) {
        if (_listeners == null) {
            return;
        }
        for (int i = 0; i < _listeners.size(); i++) {
            Listener l = _listeners.get(i);
            l.endRemoteExecute(c);
        }
    }

    private static String _host = null;

    private static String _domain = null;

    private static String _user = null;

    /**
     * Created lazily by the first executeBackgroundTask. It holds a manager for every task
     * started, and suspend and resume walk all of them.
     */
    private static Vector<BackgroundTaskManager> _tasks = null;

    private static KeepAlive _keepAlive = null;

    /**
     * Rates the wait that follows each execute against the time of the last request sent. With
     * wait 60000 and the last request 20000 ms ago, it returns 40000 without pinging. If the last
     * request was 70000 ms ago, it pings and returns the full 60000.
     */
    private static class KeepAlive implements BackgroundTask {

        private long _lastActivity;

        private boolean _terminated;

        public KeepAlive() {
            _lastActivity = SystemClock.currentTimeMillis();
            _terminated = false;
        }

        /**
         * Called by the execute methods before each request so a busy session is never pinged.
         */
        public void sentMessageToServer() {
            _lastActivity = SystemClock.currentTimeMillis();
        }

        public synchronized void terminate() {
            _terminated = true;
        }

        public synchronized boolean terminated() {
            return _terminated;
        }

        @Override
        public long execute(ServerClient.Connection cxn, long wait) throws Throwable {
            // Returns -1 once terminated, which is how a replaced keep-alive stops acting.
            if (terminated()) {
                return -1;
            }
            long now = SystemClock.currentTimeMillis();
            long adelta = now - _lastActivity;
            if (adelta < wait) {
                wait = wait - adelta;
            } else {
                // Nothing has been sent - ping server to keep connection alive.
                cxn.ping(0);
            }
            return wait;
        }

        @Override
        public boolean modal() {
            return false;
        }
    }

    /**
     * Only the newest keep-alive stays live, because the previous one is terminated before a new
     * one is started. The interval is in seconds. For example, 30 becomes 30000 ms.
     */
    public static synchronized void keepAlive(int secs) {
        if (_keepAlive != null) {
            _keepAlive.terminate();
        }
        _keepAlive = new KeepAlive();
        executeBackgroundTask(_keepAlive, secs);
    }

    /**
     * Starts a new thread per task. secs is multiplied by 1000 in int arithmetic, so it must stay
     * at or below 2147483 to avoid wrapping.
     */
    public static synchronized void executeBackgroundTask(BackgroundTask task, int secs) {
        if (_tasks == null) {
            _tasks = new Vector<BackgroundTaskManager>();
        }
        BackgroundTaskManager tm = new BackgroundTaskManager(null, task, secs * 1000);
        _tasks.add(tm);
        Thread t = new Thread(tm);
        t.start();
    }

    public static synchronized void suspendAllTasks() {
        doSuspendAllTasks();
    }

    /**
     * Takes no lock, so doConnect can call it during login. The public synchronized wrapper is for
     * outside callers.
     */
    private static void doSuspendAllTasks() {
        if (_tasks == null) {
            return;
        }
        for (int i = 0; i < _tasks.size(); i++) {
            BackgroundTaskManager tm = _tasks.get(i);
            tm.suspend();
        }
    }

    public static synchronized void resumeAllTasks() {
        doResumeAllTasks();
    }

    private static void doResumeAllTasks() {
        if (_tasks == null) {
            return;
        }
        for (int i = 0; i < _tasks.size(); i++) {
            BackgroundTaskManager tm = _tasks.get(i);
            tm.resume();
        }
    }

    /**
     * Reports only whether a connection object is held, which is the same test the execute methods
     * use to decide on a reconnect.
     */
    public static boolean connected() {
        if (_cxn == null) {
            return false;
        } else {
            return true;
        }
    }

    public ServerClient.Connection connection() {
        return _cxn;
    }

    public static String domain() {
        return _domain;
    }

    public static String user() {
        return _user;
    }

    public static boolean connect() throws Throwable {
        return connect(null);
    }

    /**
     * The login dialog must run on the Swing event thread. On that thread the login runs directly.
     * From any other thread it is handed over with invokeAndWait and this thread blocks until it
     * finishes. A failure of invokeAndWait itself gives false. An exception thrown by the login is
     * rethrown here.
     */
    public static boolean connect(String error) throws Throwable {
        if (SwingUtilities.isEventDispatchThread()) {
            return doConnect(error);
        }
        DoConnectTask task = new DoConnectTask(error);
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (Throwable t) {
            return false;
        }
        if (!task.connected()) {
            if (task.error() != null) {
                throw task.error();
            }
            return false;
        }
        return true;
    }

    /**
     * Carries the login result and any thrown exception back from the event thread to the thread
     * waiting in invokeAndWait.
     */
    private static class DoConnectTask implements Runnable {

        private String _error;

        private boolean _connected;

        private Throwable _throwable;

        public DoConnectTask(String error) {
            _error = error;
            _connected = false;
            _throwable = null;
        }

        public boolean connected() {
            return _connected;
        }

        public Throwable error() {
            return _throwable;
        }

        public void run() {
            try {
                _connected = Session.doConnect(_error);

            } catch (Throwable t) {
                _throwable = t;
            }
        }
    }

    /**
     * Background tasks are suspended for the whole dialog and resumed in finally, even on cancel
     * or exception. The old connection is dropped without a logoff first. The loop repeats until a
     * login succeeds or the dialog is cancelled, and each failure is mapped and shown in the
     * dialog before it is shown again.
     */
    private static boolean doConnect(String error) throws Throwable {
        doSuspendAllTasks();
        // A non-null error, such as "Session timed out", is shown in the dialog before the first
        // attempt so the user can see why the login is being asked for again.
        FailureInfo failure = (error == null) ? null : new FailureInfo(error);
        try {
            doDisconnect(false);
            if (LocalProperties.properties() == null) {
                LocalProperties.setLocationToUserHome();
            }
            LoginDialog ld = LoginDialog.defaultDialog();
            ld.setLoggingState();
            ThrowableMapper mapper = new ConnectionFailureMapper(ld);
            if (failure != null) {
                ld.displayFailure(failure);
            }
            ld.setVisible(true);
            boolean loggedOn = false;
            while (!loggedOn) {
                if (ld.cancelled()) {
                    doDisconnect(false);
                    return false;
                }
                try {
                    doConnect(ld.connectionDetails(), ld.proxyDetails(), ld.authenticationDetails(),
                            ld.compressXML());
                    ld.saveSettings();
                    loggedOn = true;
                } catch (ServerClient.ExAuthenticationPasswordExpired pwe) {
                    try {
                        if (!changePasswordAndReconnect(ld, mapper)) {
                            throw pwe;
                        } else {
                            ld.saveSettings();
                            loggedOn = true;
                        }
                    } catch (Throwable t) {
                        failure = mapper.mapThrowable(t);
                        // Only failures the mapper rates FATAL get a stack trace; the rest appear
                        // only in the dialog.
                        if (failure.severity() == FailureInfo.Severity.FATAL) {
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    failure = mapper.mapThrowable(t);
                    if (failure.severity() == FailureInfo.Severity.FATAL) {
                        t.printStackTrace();
                    }
                }
                if (!loggedOn) {
                    ld.displayFailure(failure);
                    ld.setVisible(true);
                }
            }
            return true;
        } finally {
            doResumeAllTasks();
        }

    }

    /**
     * Builds the three details objects from plain values and connects with no dialog. A null
     * proxyServer means no proxy, and the other proxy arguments are then ignored.
     */
    @Deprecated
    public static synchronized void connect(String host, int transport, int port, String domain, String user, String password,
            boolean compressXML, String proxyServer, int proxyPort, String proxyUser, String proxyPassword) throws Throwable {

        // Create connection details object
        TransportType type = TransportType.fromId(transport);
        ConnectionDetails connectionDetails = new ConnectionSpec().setHostName(host).setPort(port).setTransportType(type).build();

        // Create proxy details object
        ProxyDetails proxyDetails = (proxyServer == null) ? null : new ProxyDetails(proxyServer, proxyPort, proxyUser, proxyPassword);

        AuthenticationDetails authenticationDetails = new AuthenticationDetails(null, domain, user, password);

        doConnect(connectionDetails, proxyDetails, authenticationDetails, compressXML);
    }

    @SuppressWarnings("deprecation")
    public static void connect(ConnectionDetails connectionDetails, ProxyDetails proxyDetails,
            AuthenticationDetails authenticationDetails, boolean compressXml) throws Throwable {
        doConnect(connectionDetails, proxyDetails, authenticationDetails, compressXml);
    }

    /**
     * Any open connection is logged off and closed first. The RemoteServer is reused only when its
     * details equal the new ones; otherwise a new pooled one is built. The proxy is set again each
     * time.
     */
    private static void establishServerConnection(ConnectionDetails connectionDetails, ProxyDetails proxyDetails) throws Throwable {
        doDisconnect(true);
        if (_server == null || !_server.connectionDetails().equals(connectionDetails)) {
            _server = new RemoteServer(connectionDetails);
            if (_checkPreconditions) {
                ServerClient.setCheckPreconditions(true);
            }
            _server.enableConnectionPooling();
        }

        _server.setProxy(proxyDetails);

        Throwable t = null;

        try {
            _cxn = _server.open();
        } catch (RemoteServer.ExConnect ce) {
            t = ce;
        } catch (RemoteServer.ExSSLConnect ce) {
            t = ce;
        }
        // Only ExConnect and ExSSLConnect get a second try, and only when HostAddress reports that
        // the host's address has changed. The cached address is then dropped, a new server is
        // built and open is tried once more, and a second failure propagates. Any other exception
        // propagates at once.
        if (t != null) {
            String host = connectionDetails.hostName();
            if (!HostAddress.hasChanged(host)) {
                throw t;
            }
            HostAddress.remove(host);
            _server = new RemoteServer(connectionDetails);
            _server.setProxy(proxyDetails);
            if (_checkPreconditions) {
                ServerClient.setCheckPreconditions(true);
            }
            _server.enableConnectionPooling();
            _cxn = _server.open();

        }
    }

    private static ConnectionDetails _connectionDetails;

    /**
     * Order matters here: open, set compression, then authenticate. The stored details and
     * listener notices come only after authentication succeeds, so a failed login leaves host,
     * domain and user as they were. An exception from a listener stops the notices to the rest.
     */
    private static void doConnect(ConnectionDetails connectionDetails, ProxyDetails proxyDetails,
            AuthenticationDetails authenticationDetails, boolean compressXml) throws Throwable {

        establishServerConnection(connectionDetails, proxyDetails);

        _cxn.setCompression(compressXml);

        _cxn.connect(authenticationDetails);

        _connectionDetails = connectionDetails;
        _host = connectionDetails.hostName();
        _domain = authenticationDetails.domain();
        _user = authenticationDetails.userName();

        for (int i = 0; i < _listeners.size(); i++) {
            Listener l = _listeners.get(i);
            l.connected(_cxn, connectionDetails);
        }
    }

    /**
     * Returns false when there is no password change dialog or the user cancels it. A check
     * callback rates each typed password against the server while the dialog is up, and it is
     * always removed in finally. Each failed change attempt is shown in the dialog and the dialog
     * is shown again.
     */
    private static boolean changePasswordAndReconnect(LoginDialog ld, ThrowableMapper mapper) throws Throwable {
        PasswordChangeDialog pcd = PasswordChangeDialog.defaultDialog();
        if (pcd == null) {
            return false;
        }
        FailureInfo failure = null;
        PasswordChecker pc = new PasswordChecker() {
            @Override
            public void check(String pass) {
                checkPasswordIsValid(pcd, ld, pass);
            }
        };
        pcd.addPasswordCheck(pc);
        try {
            pcd.setVisible(true);
            boolean changed = false;
            while (!changed) {
                if (pcd.cancelled()) {
                    return false;
                }
                failure = null;
                try {
                    AuthenticationDetails ad = changePassword(pcd, ld);
                    // A null result means the change was refused before reaching the server
                    // because both passwords were empty. No failure is set, and the message
                    // already shown stays in place.
                    if (ad != null) {
                        doConnect(ld.connectionDetails(), ld.proxyDetails(), ad, ld.compressXML());
                        return true;
                    }
                } catch (Throwable t) {
                    failure = mapper.mapThrowable(t);
                    if (failure.severity() == FailureInfo.Severity.FATAL) {
                        t.printStackTrace();
                    }
                }
                if (failure != null) {
                    pcd.displayFailure(failure);
                }
                pcd.setVisible(true);
            }
            return true;
        } finally {
            pcd.removePasswordCheck(pc);
        }
    }

    /**
     * Errors are mapped and shown in the dialog instead of being thrown, because this runs as a
     * password check callback.
     */
    private static void checkPasswordIsValid(PasswordChangeDialog pcd, LoginDialog ld, String pass) {
        try {
            doCheckPasswordIsValid(pcd, ld.connectionDetails(), ld.proxyDetails(), ld.authenticationDetails(), pass);
        } catch (Throwable t) {
            ThrowableMapper mapper = new ConnectionFailureMapper(ld);
            FailureInfo failure = mapper.mapThrowable(t);
            if (failure.severity() == FailureInfo.Severity.FATAL) {
                t.printStackTrace();
            }
            pcd.displayFailure(failure);
        }
    }

    /**
     * An empty candidate password resets the strength display to 0 with no server call. Otherwise
     * a fresh connection is opened, which logs off any current one. The old password comes from
     * the login details, and the server's answer sets valid or invalid with its reasons, plus the
     * numeric strength score and its name.
     */
    private static void doCheckPasswordIsValid(PasswordChangeDialog pcd, ConnectionDetails connectionDetails, ProxyDetails proxyDetails,
            AuthenticationDetails authenticationDetails, String pass) throws Throwable {
        if (StringUtil.isEmptyOrNull(pass)) {
            pcd.setPasswordStrength(0, "Strength");
            return;
        }

        pcd.clearFailure();

        establishServerConnection(connectionDetails, proxyDetails);

        XmlStringWriter w = new XmlStringWriter();
        w.add("domain", authenticationDetails.domain());
        w.add("user", authenticationDetails.userName());
        w.add("old-password", authenticationDetails.userPassword());
        w.add("password", pass);
        XmlDoc.Element re = _cxn.execute("authentication.domain.password.check", w.document());
        boolean valid = re.booleanValue("valid");
        if (valid) {
            pcd.setPasswordValid();
        } else {
            pcd.setPasswordInvalid(re.values("reason"));
        }
        int score = re.intValue("strength/@score");
        String strengthName = re.value("strength");
        pcd.setPasswordStrength(score, strengthName);
    }

    /**
     * On success, builds login details that keep the application, domain and user from the login
     * dialog but use the new password, so the caller can log on with it at once.
     */
    private static AuthenticationDetails changePassword(PasswordChangeDialog pcd, LoginDialog ld) throws Throwable {
        if (doChangePassword(pcd, ld.connectionDetails(), ld.proxyDetails(), ld.authenticationDetails(), pcd.oldPassword(), pcd.newPassword())) {
            return new AuthenticationDetails(ld.application(), ld.domain(), ld.user(), pcd.newPassword());
        }
        return null;
    }

    /**
     * The change is refused locally only when both passwords are empty; if just one is empty the
     * request still goes to the server. Server errors propagate to the caller, and true means the
     * service call returned.
     */
    private static boolean doChangePassword(PasswordChangeDialog pcd, ConnectionDetails connectionDetails, ProxyDetails proxyDetails,
            AuthenticationDetails authenticationDetails, String oldPass, String newPass) throws Throwable {
        pcd.clearFailure();
        if (StringUtil.isEmptyOrNull(oldPass) && StringUtil.isEmptyOrNull(newPass)) {
            pcd.displayFailureInfo("Missing password");
            return false;
        }
        establishServerConnection(connectionDetails, proxyDetails);
        XmlStringWriter w = new XmlStringWriter();
        w.add("domain", authenticationDetails.domain());
        w.add("user", authenticationDetails.userName());
        w.add("old-password", oldPass);
        w.add("password", newPass);
        _cxn.execute("authentication.user.password.expired.set", w.document());
        return true;
    }

    public static String host() {
        return _host;
    }

    public static URL serverWebAddress() throws Throwable {
        return serverWebAddress("/");
    }

    /**
     * Relies on _connectionDetails, which doConnect records. With an HTTP-based transport, file is
     * resolved against the connection's HTTP URL. Otherwise a plain http URL is built on the host
     * and RemoteServer.DEFAULT_HTTP_PORT; for example, "/" gives that port's root.
     */
    public static URL serverWebAddress(String file) throws Throwable {
        if (_cxn == null) {
            throw new Exception("Cannot create web-address - not ed.");
        }
        if (_connectionDetails.useHttp()) {
            return new URL(_connectionDetails.httpURL(), file);
        } else {
            return new URL("http", _connectionDetails.hostName(), RemoteServer.DEFAULT_HTTP_PORT, file);
        }
    }

    public static RemoteServer remoteServer() {
        return _server;
    }

    public static synchronized void disconnect() throws Throwable {
        doDisconnect(true);
    }

    /**
     * Does nothing when no connection is held. Listeners get the closed connection object. Only
     * after every listener has been told are the connection and server cleared, so a throwing
     * listener leaves both fields set.
     */
    private static void doDisconnect(boolean logoff) throws Throwable {
        if (_cxn != null) {
            ServerClient.Connection cxn = _cxn;
            if (logoff) {
                // Logs off on the connection itself, so a session the server has timed out asks for
                // no new login. Any failure to log off is ignored so that the connection is still
                // closed and listeners are still told.
                try {
                    cxn.execute("system.logoff");
                } catch (Throwable e) {
                }
            }
            if ((_cxn != null)) {
                _cxn.close();
            }
            for (int i = 0; i < _listeners.size(); i++) {
                Listener l = _listeners.get(i);
                l.disconnected(cxn);
            }
            _cxn = null;
            _server = null;
        }
    }

    /**
     * These overloads all reach executeMultiInput with no route or options, unless given. A null
     * input becomes a null input list, not an empty one.
     */
    public static XmlDoc.Element execute(Component c, String service, String args) throws Throwable {
        return execute(c, service, args, null, null);
    }

    public static XmlDoc.Element execute(Component c, String service, String args, ServerClient.Input input) throws Throwable {
        return execute(c, service, args, input, null);
    }

    public static XmlDoc.Element execute(Component c, String service, String args, ServerClient.Output output) throws Throwable {
        return execute(c, service, args, null, output);
    }

    public static XmlDoc.Element execute(Component c, String service, String args, ServerClient.Input input, ServerClient.Output output)
            throws Throwable {
        return execute(c, null, service, args, input, output, null);
    }

    public static XmlDoc.Element execute(Component c, ServerRoute route, String service, String args, ServerClient.Input input,
            ServerClient.Output output, RequestOptions ops) throws Throwable {
        List<ServerClient.Input> ins = null;
        if (input != null) {
            ins = new ArrayList<ServerClient.Input>(1);
            ins.add(input);
        }
        return executeMultiInput(c, route, service, args, ins, output, ops);
    }

    public static XmlDoc.Element executeMultiInput(Component c, String service, String args, Vector<ServerClient.Input> inputs,
            ServerClient.Output output) throws Throwable {
        return executeMultiInput(c, null, service, args, inputs, output);
    }

    public static XmlDoc.Element executeMultiInput(Component c, ServerRoute route, String service, String args, List<ServerClient.Input> inputs,
            ServerClient.Output output) throws Throwable {
        return executeMultiInput(c, route, service, args, inputs, output, null);
    }

    /**
     * Each attempt marks keep-alive activity and always closes its ServiceRequest. A timed-out
     * session, or a connect failure to a host whose address has changed, drops to the login dialog
     * and then retries with the same arguments. A connect failure with an unchanged address, and
     * any other exception, propagates at once. If the login is cancelled, the connect exception is
     * rethrown, or "Not connected." when the session had timed out.
     */
    public static XmlDoc.Element executeMultiInput(Component c, ServerRoute route, String service, String args, List<ServerClient.Input> inputs,
            ServerClient.Output output, RequestOptions ops) throws Throwable {
        if (_cxn == null) {
            if (!connect("Reconnecting")) {
                throw new Exception("Not connected.");
            }
        }
        incBusy(c);
        boolean attempt = true;
        try {
            while (attempt) {
                Throwable t = null;
                String error = null;
                try {
                    KeepAlive ka = _keepAlive;
                    if (ka != null) {
                        ka.sentMessageToServer();
                    }
                    ServiceRequest sr = new ServiceRequest(_cxn, route, service, args, 0, ops);
                    try {
                        return sr.execute(inputs, output);
                    } finally {
                        sr.close();
                    }
                } catch (ServerClient.ExSessionInvalid e) {
                    error = "Session timed out";
                } catch (RemoteServer.ExConnect ce) {
                    if (!HostAddress.hasChanged(_server.host())) {
                        throw ce;
                    }
                    t = ce;
                    HostAddress.remove(_server.host());
                    error = "Destination has changed";
                } catch (RemoteServer.ExSSLConnect ce) {
                    if (!HostAddress.hasChanged(_server.host())) {
                        throw ce;
                    }
                    t = ce;
                    HostAddress.remove(_server.host());
                    error = "Destination has changed";
                }
                if (!connect(error)) {
                    if (t == null) {
                        throw new Exception("Not connected.");
                    } else {
                        throw t;
                    }
                }
                // Attempt to reset inputs if supported.
                if (inputs != null) {
                    for (int i = 0; i < inputs.size(); i++) {
                        ServerClient.Input in = inputs.get(i);
                        in.reset();
                    }
                }
            }
        } finally {
            decBusy(c);
        }
        return null;
    }

    /**
     * Unlike the other execute methods, this also retries after a SocketException or ExConnect,
     * and it does not update keep-alive activity. It returns the wait the task gives back, which
     * the caller uses for the next run.
     */
    public static long executeBackgroundTask(Component c, BackgroundTask task, long wait) throws Throwable {
        if (_cxn == null) {
            if (!connect("Reconnecting")) {
                throw new Exception("Not connected.");
            }
        }
        incBusy(c);
        boolean attempt = true;
        try {
            while (attempt) {
                try {
                    wait = task.execute(_cxn, wait);
                    attempt = false;
                } catch (ServerClient.ExSessionInvalid e) {
                    if (!connect("Session timed out")) {
                        throw e;
                    }
                } catch (SocketException e) {
                    if (!connect("Connection to server lost")) {
                        throw e;
                    }
                } catch (RemoteServer.ExConnect e) {
                    if (!connect("Connection to server lost")) {
                        throw e;
                    }
                }
            }
        } finally {
            decBusy(c);
        }
        return wait;
    }

    /**
     * Retries only after a timed-out session. Every other exception from the task propagates as
     * thrown, and the loop ends only by returning the task's result or throwing.
     */
    public static <T> T execute(Component c, ClientTask<T> task) throws Throwable {
        if (_cxn == null) {
            if (!connect("Reconnecting")) {
                throw new Exception("Not connected.");
            }
        }
        incBusy(c);
        boolean attempt = true;
        try {
            while (attempt) {
                try {
                    KeepAlive ka = _keepAlive;
                    if (ka != null) {
                        ka.sentMessageToServer();
                    }
                    return task.execute(_cxn);
                } catch (ServerClient.ExSessionInvalid e) {
                    if (!connect("Session timed out")) {
                        throw e;
                    }
                }
            }
        } finally {
            decBusy(c);
        }
        return null;
    }
    
    

}
