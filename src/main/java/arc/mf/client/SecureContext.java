package arc.mf.client;

public interface SecureContext {

    /**
     * Provide the type of the token.
     */
    String tokenType();

    /**
     * Provide the token string
     */
    String token();

    /**
     * May be null, as SecureToken returns when built without an application.
     */
    String application();
}
