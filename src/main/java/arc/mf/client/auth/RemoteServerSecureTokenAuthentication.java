/*
 * Logs a connection on with a secure token, held in memory with an application name, and returns
 * the session id the token logon yields.
 */
package arc.mf.client.auth;

import arc.mf.client.ServerClient;

public class RemoteServerSecureTokenAuthentication implements
		RemoteServerAuthentication {

	private String _app;
	private String _token;

	public RemoteServerSecureTokenAuthentication(String application,
			String token) {
		_app = application;
		_token = token;
	}

	public String application() {
		return _app;
	}

	public String token() {
		return _token;
	}

	@Override
	public String authorize(ServerClient.Connection cxn) throws Throwable {
		return cxn.connectWithToken(_token);
	}

}
