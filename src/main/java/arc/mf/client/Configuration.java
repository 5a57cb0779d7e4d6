/*
 * Gathers connection settings through setters that each return this, so calls can be chained, for
 * example new Configuration().setServer(...).setUser(...). Each setter stores its values as given,
 * without checks, and replaces all the fields of its group at once. The getters read the values
 * back for RemoteServer.connect(Configuration).
 */
package arc.mf.client;

/**
 * The settings for a connection made by RemoteServer.connect(Configuration): where the server is,
 * how to reach it and the credentials for the logon.
 */
public class Configuration {

    public enum Transport {
        HTTP, HTTPS, HTTPS_TRUSTED, HTTPS_UNTRUSTED, TCPIP
    }

    private Transport _transport;
    private String _host;
    /**
     * Stays -1 until setServer is called.
     */
    private int _port = -1;
    private String _proxyHost;
    /**
     * Stays -1, with a null proxy host, until setProxy is called.
     */
    private int _proxyPort = -1;
    private String _proxyUser;
    private String _proxyPassword;
    private String _token;
    private String _tokenApp;
    private String _domain;
    private String _user;
    private String _password;

    public Configuration() {
    }

    /**
     * Replaces the transport, host and port together; a later call overwrites all three.
     */
    public Configuration setServer(Transport transport, String host, int port) {
        _transport = transport;
        _host = host;
        _port = port;
        return this;
    }

    public Configuration setProxy(String host, int port, String user, String password) {
        _proxyHost = host;
        _proxyPort = port;
        _proxyUser = user;
        _proxyPassword = password;
        return this;
    }

    /**
     * Does not clear a token set by setToken, and setToken does not clear these fields, so both
     * credential groups can be held at the same time.
     */
    public Configuration setUser(String domain, String user, String password) {
        _domain = domain;
        _user = user;
        _password = password;
        return this;
    }

    /**
     * The application is kept in its own field, apart from the user's domain.
     */
    public Configuration setToken(String app, String token) {
        _tokenApp = app;
        _token = token;
        return this;
    }

    public Transport transport() {
        return _transport;
    }

    public String host() {
        return _host;
    }

    public int port() {
        return _port;
    }

    public String proxyHost() {
        return _proxyHost;
    }

    public int proxyPort() {
        return _proxyPort;
    }

    public String proxyUser() {
        return _proxyUser;
    }

    public String proxyPassword() {
        return _proxyPassword;
    }

    public String token() {
        return _token;
    }

    public String tokenApp() {
        return _tokenApp;
    }

    public String domain() {
        return _domain;
    }

    public String user() {
        return _user;
    }

    public String password() {
        return _password;
    }

}
