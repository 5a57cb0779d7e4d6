package arc.network.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * Creates connections to a remote party.
 */
public interface TransportLayer {

	/**
	 * The connection to the remote party could not be made. The cause says why.
	 */
	public static class ExConnect extends Exception {

		/**
		 * The cause may be null, as when a proxy answers with a refusal rather than failing.
		 */
		public ExConnect(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * Connects directly to the given address.
	 * 
	 * @param localAddr
	 *            Local address to bind to, or null for any.
	 * @param localPort
	 *            Local port to bind to, or 0 for any.
	 * @param encrypt
	 *            Whether to use TLS, with the given context.
	 * @param connectTimeout
	 *            Milliseconds to wait for the connection, 0 or less to wait for ever.
	 */
	public NetworkConnection createSource(InetAddress localAddr, int localPort, InetAddress addr, int port,
			boolean encrypt, SSLContext ctx, long connectTimeout) throws Throwable;

	/**
	 * Connects to the given host through an HTTP proxy (CONNECT).
	 */
	public NetworkConnection createSource(InetAddress localAddr, int localPort, String host, int port,
			InetAddress proxyAddr, int proxyPort, String proxyUser, String proxyPass, boolean encrypt,
			SSLContext ctx, long connectTimeout) throws Throwable;
}
