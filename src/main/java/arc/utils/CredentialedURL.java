package arc.utils;

/**
 * A URL, with an optional user and password.
 */
public class CredentialedURL {

	private String _url;
	private String _user;
	private String _password;

	public CredentialedURL(String url) {
		this(url, null, null);
	}

	public CredentialedURL(String url, String user, String password) {
		_url = url;
		_user = user;
		_password = password;
	}

	public String path() {
		return (_url);
	}

	public String user() {
		return (_user);
	}

	public String password() {
		return (_password);
	}

	/**
	 * Is there a user?
	 */
	public boolean hasCredentials() {
		return (_user != null);
	}

}
