/*
 * SecureContext whose token type is always secure.identity, carrying a token string and an
 * optional application name; the one-argument constructor leaves the application null.
 */
package arc.mf.client;

public class SecureToken implements SecureContext {

    public static final String TOKEN_TYPE = "secure.identity";

    private String _tok;
    private String _app;

    public SecureToken(String token) {
        this(null, token);
    }

    public SecureToken(String app, String token) {
        _tok = token;
        _app = app;
    }

    @Override
    public String tokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public String application() {
        return _app;
    }

    @Override
    public String token() {
        return _tok;
    }
}
