package arc.mf.client;

/**
 * Security context carrying an OIDC identity token, optionally scoped to an application.
 */
public class OIDCSecureToken implements SecureContext {
	
	public static final String TOKEN_TYPE = "oidc.identity";

	private String _tok;
	private String _app;
	
	public OIDCSecureToken(String token) {
		this(null, token);
	}
		
	/**
	 * Create an OIDC token, scoped to the application, from supplied token.
	 * 
	 * @param app Optional application to scope token to - can be null
	 * @param token The token.
	 */
	public OIDCSecureToken(String app, String token) {
		
		_tok = token;
		_app = app;
	}
	
	public String tokenType() {
		
		return OIDCSecureToken.TOKEN_TYPE;
	}
	
	public String application() {
		
		return _app;
	}
	
	public String token() {
		
		return _tok;
	}	
}
