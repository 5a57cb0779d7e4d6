package arc.utils;

/**
 * The credentials (user and password) an HTTP request was authenticated with.
 */
public class AuthenticationCredentials {

	private String _user;
	private String _password;

	public AuthenticationCredentials(String user, String password) {
		_user = user;
		_password = password;
	}

	public String user() {
		return (_user);
	}

	public String password() {
		return (_password);
	}

}
