package arc.mf.client.auth;

import arc.mf.client.ServerClient;

/**
 * Strategy for logging an already opened connection into a session.
 */
public interface RemoteServerAuthentication {

	/**
	 * Authorize the connection.
	 * 
	 * @param cxn
	 *            The opened connection to authorize. Do not close the
	 *            connection.
	 * @return The new session id is required and the connection will be set to
	 *         the new session id.
	 * @throws Throwable
	 *             Any error is thrown.
	 */
	public String authorize(ServerClient.Connection cxn) throws Throwable;
}
