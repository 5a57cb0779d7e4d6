/*
 * Logs a connection on with a domain, user name and password held in memory, and returns the
 * session id from the connection's connect call.
 */
package arc.mf.client.auth;

import arc.mf.client.ServerClient;

public class RemoteServerDomainUserPasswordAuthentication implements
		RemoteServerAuthentication {

	private String _domain;
	private String _user;
	private String _pass;

	public RemoteServerDomainUserPasswordAuthentication(String domain,
			String user, String pass) {
		_domain = domain;
		_user = user;
		_pass = pass;
	}

	/**
	 * The authentication domain can be null.
	 * 
	 * @return
	 */
	public String domain() {
		return _domain;
	}

	public String user() {
		return _user;
	}

	public String password() {
		return _pass;
	}

	@Override
	public String authorize(ServerClient.Connection cxn) throws Throwable {
		// The domain is passed as given, even when null.
		return cxn.connect(_domain, _user, _pass);
	}

}
