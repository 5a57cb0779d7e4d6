/*
 * Opens TCP sockets, either straight to the target or to an HTTP proxy that is asked by CONNECT to
 * tunnel to the target. TLS is layered on only after the tunnel is up, so the handshake runs end
 * to end with the target. Each path closes the socket and rethrows when a later step fails. The
 * result is wrapped in a TcpNetworkConnection tagged with the protocol names.
 */
package arc.network.transport.tcp;

import arc.http.Http;
import arc.http.HttpInputStream;
import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Connections over TCP sockets, optionally with TLS, directly or through an HTTP proxy.
 */
public class TcpTransportLayer implements TransportLayer {

	public static final TcpTransportLayer INSTANCE = new TcpTransportLayer();

	/**
	 * Protocol names handed to each connection to mark it as plain or TLS.
	 */
	private static final String[] PLAIN = new String[] { "tcp" };
	private static final String[] SECURE = new String[] { "tcp", "tls" };

	@Override
	public NetworkConnection createSource(InetAddress localAddr, int localPort, InetAddress addr, int port,
			boolean encrypt, SSLContext ctx, long connectTimeout) throws Throwable {
		InetSocketAddress sa = new InetSocketAddress(addr, port);
		Socket s = connect(localAddr, localPort, sa, connectTimeout);
		// getHostString gives the name the address was made with, or its literal form, without a
		// reverse lookup; it becomes the TLS peer host.
		return (connection(s, sa.getHostString(), port, encrypt, ctx, connectTimeout));
	}

	@Override
	public NetworkConnection createSource(InetAddress localAddr, int localPort, String host, int port,
			InetAddress proxyAddr, int proxyPort, String proxyUser, String proxyPass, boolean encrypt,
			SSLContext ctx, long connectTimeout) throws Throwable {
		Socket s = connect(localAddr, localPort, new InetSocketAddress(proxyAddr, proxyPort), connectTimeout);
		try {
			// The connect timeout also bounds the wait for the proxy's reply. It is reset to 0
			// afterwards, so reads through the tunnel have no limit unless one is set later.
			s.setSoTimeout(soTimeout(connectTimeout));
			tunnel(s, host, port, proxyUser, proxyPass);
			s.setSoTimeout(0);
		} catch (Throwable t) {
			s.close();
			throw t;
		}
		return (connection(s, host, port, encrypt, ctx, connectTimeout));
	}

	private static int soTimeout(long timeout) {
		// Maps the long timeout onto the socket's int, where 0 means no limit: 30000 stays 30000,
		// while -1 and 3000000000 both become 0.
		if (timeout <= 0 || timeout > Integer.MAX_VALUE) {
			return (0);
		}
		return ((int) timeout);
	}

	private static Socket connect(InetAddress localAddr, int localPort, InetSocketAddress sa, long timeout)
			throws Throwable {
		Socket s = new Socket();
		try {
			// Without this bind, the system picks the local address and port.
			if (localAddr != null || localPort != 0) {
				s.bind(new InetSocketAddress(localAddr, localPort));
			}
			s.connect(sa, soTimeout(timeout));
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			s.close();
			throw new ExConnect("Failed to connect to " + sa + ": " + e.getMessage(), e);
		}
		return (s);
	}

	/**
	 * Asks the proxy to open a tunnel to host:port and reads its reply, up to the blank line.
	 */
	private static void tunnel(Socket s, String host, int port, String user, String pass) throws Throwable {
		// An IPv6 literal contains ':' and so is bracketed: host "::1" with port 443 gives
		// "[::1]:443", while host "server" gives "server:443".
		String target = (host.indexOf(':') != -1 ? "[" + host + "]" : host) + ":" + port;
		String req = "CONNECT " + target + " HTTP/1.1\r\n";
		req += "Host: " + target + "\r\n";
		req += "Proxy-Connection: keep-alive\r\n";
		if (user != null) {
			req += "Proxy-Authorization: Basic " + Http.authorization(null, user, pass) + "\r\n";
		}
		req += "\r\n";
		OutputStream out = s.getOutputStream();
		out.write(req.getBytes("ISO-8859-1"));
		out.flush();

		// Read byte by byte, so nothing after the reply is taken from the tunnel.
		HttpInputStream in = new HttpInputStream(s.getInputStream());
		String status = in.readLine();
		if (status == null) {
			throw new ExConnect("Proxy closed the connection to " + target, null);
		}
		String line;
		// Reads header lines up to the blank line that ends the reply, or to the end of the
		// stream, so the next bytes read belong to the tunnel.
		do {
			line = in.readLine();
		} while (line != null && line.length() > 0);

		String[] parts = status.split(" ");
		// Any 2xx status is accepted. "HTTP/1.1 200 Connection established" splits into "HTTP/1.1"
		// and "200" and passes, while a 407 reply is refused.
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2")) {
			throw new ExConnect("Proxy refused connection to " + target + ": " + status, null);
		}
	}

	private static NetworkConnection connection(Socket s, String host, int port, boolean encrypt, SSLContext ctx,
			long timeout) throws Throwable {
		if (!encrypt) {
			return (new TcpNetworkConnection(s, PLAIN));
		}
		try {
			if (ctx == null) {
				ctx = SSLContext.getDefault();
			}
			// The last argument true makes closing the TLS socket also close the underlying socket
			// s.
			SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(s, host, port, true);
			ss.setUseClientMode(true);
			// With the JVM's default trust, the certificate must also name the host. A caller's own
			// context decides trust itself, as with trusted certificates or an untrusted server.
			if (ctx == SSLContext.getDefault()) {
				SSLParameters params = ss.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				ss.setSSLParameters(params);
			}
			// The handshake is bounded by the connect timeout, which is cleared afterwards for
			// normal reads.
			ss.setSoTimeout(soTimeout(timeout));
			ss.startHandshake();
			ss.setSoTimeout(0);
			return (new TcpNetworkConnection(ss, SECURE));
		} catch (Throwable t) {
			// Closes the raw socket on any failure, including a failed handshake or a refused
			// certificate.
			s.close();
			throw t;
		}
	}
}
