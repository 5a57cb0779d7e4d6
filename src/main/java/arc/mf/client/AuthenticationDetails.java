/*
 * Holds one set of logon credentials in one of three forms, chosen by the constructor used:
 * domain, user and password; token type and token; or domain and login identity. Fields that
 * belong to the other forms stay null, so a caller can tell the form by which getters return
 * non-null. The copy constructor copies every field. userId() builds its result only from the
 * domain and user fields.
 */
package arc.mf.client;

import arc.identity.LoginIdentity;

/**
 * One set of logon credentials: a domain, user and password, a token, or a login identity.
 */
public class AuthenticationDetails {

    private String _app;
    private String _domain;
    private String _user;
    private String _password;
    private String _tokenType;
    private String _token;
    private LoginIdentity _li;

    /**
     * Leaves the token type, token and login identity null.
     */
    public AuthenticationDetails(String app, String domain, String user, String password) {
        _app = app;
        _domain = domain;
        _user = user;
        _password = password;
    }

    /**
     * Leaves the domain and user null, so userId() returns null for a token logon.
     */
    public AuthenticationDetails(String app, String tokenType, String token) {
        _app = app;
        _tokenType = tokenType;
        _token = token;
    }

    /**
     * The user stays null, so userId() returns null even though a domain is given.
     */
    public AuthenticationDetails(String app, String domain, LoginIdentity li) {
        _app = app;
        _domain = domain;
        _li = li;
    }

    /**
     * Copies field references, so the copy and the original share the same LoginIdentity object.
     */
    public AuthenticationDetails(AuthenticationDetails other) {
        _app = other._app;
        _domain = other._domain;
        _user = other._user;
        _password = other._password;
        _tokenType = other._tokenType;
        _token = other._token;
        _li = other._li;
    }

    public String application() {
        return _app;
    }

    public String domain() {
        return _domain;
    }

    public String userName() {
        return _user;
    }

    public String userPassword() {
        return _password;
    }

    public String tokenType() {
        return _tokenType;
    }

    public String token() {
        return _token;
    }

    public LoginIdentity loginIdentity() {
        return _li;
    }

    /**
     * The user's identity as domain:user, or null when the logon does not name a user.
     */
    public String userId() {
        // Both parts are needed: domain "d" with user "u" gives "d:u", while a null domain or user
        // gives null.
        if (_domain == null || _user == null) {
            return null;
        }
        return _domain + ":" + _user;
    }

}
