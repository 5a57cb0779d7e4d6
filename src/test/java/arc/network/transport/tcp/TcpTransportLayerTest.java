/*
 * Runs the TCP transport layer against servers started on the loopback address: a one-line echo
 * server, either plain or TLS, and an HTTP CONNECT proxy that relays bytes both ways to a target
 * port. A one-time setup generates a self-signed RSA key with the JDK keytool and builds two TLS
 * contexts from it, one that presents the key and one that trusts it. All tests share these
 * contexts through static fields. Each helper server accepts a single connection on its own thread
 * and swallows any failure, so a test sees problems only through its own assertions on the client
 * side.
 */
package arc.network.transport.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.message.OutMessage;
import arc.message.Packet;
import arc.network.MonitoredOutputStream;
import arc.network.MonitoredSocket;
import arc.network.Network;
import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;
import arc.streams.LongByteInputStream;
import arc.utils.ProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TcpTransportLayerTest {

	/**
	 * Every server binds to and every connection targets this address, so no traffic leaves the
	 * host.
	 */
	private static InetAddress LO;
	/**
	 * Presents the generated key pair; used by the TLS echo server.
	 */
	private static SSLContext SERVER;
	/**
	 * Trusts the generated certificate; tests pass it explicitly or install it as the process
	 * default.
	 */
	private static SSLContext CLIENT;

	@BeforeAll
	public static void keys(@TempDir Path dir) throws Throwable {
		LO = InetAddress.getByName("127.0.0.1");
		File ks = dir.resolve("server.p12").toFile();
		// The keytool path comes from java.home, so the tool belongs to the running JDK and PATH
		// is not consulted; the CN of localhost is what the host-name test relies on.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		// A non-zero exit means no keystore was written, so the test fails here rather than at the
		// load below.
		assertEquals(0, p.waitFor());
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			k.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "secret".toCharArray());
		SERVER = SSLContext.getInstance("TLS");
		// Only key managers are supplied, which makes this context present the generated
		// certificate; the nulls select the default trust managers and random source.
		SERVER.init(kmf.getKeyManagers(), null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore, holding only the generated entry, becomes the trust store, so the
		// self-signed certificate is the client's trust anchor.
		tmf.init(k);
		CLIENT = SSLContext.getInstance("TLS");
		CLIENT.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * Serves one connection: echoes one line in upper case.
	 */
	private static ServerSocket echoServer(boolean tls) throws Throwable {
		// Port 0 takes a free ephemeral port and the backlog of 1 fits the single accept below.
		ServerSocket ss = tls ? SERVER.getServerSocketFactory().createServerSocket(0, 1, LO)
				: new ServerSocket(0, 1, LO);
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				// Blocks until the client sends a newline; if the client closes first, readLine
				// gives null and the exception that follows is swallowed, ending the thread.
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write((line.toUpperCase() + "\n").getBytes());
				s.getOutputStream().flush();
			} catch (Throwable t) {
			}
		}).start();
		// Returned before any connection arrives; closing it from the test makes a pending accept
		// throw, which the thread ignores.
		return ss;
	}

	/**
	 * Copies one direction on its own thread until end of stream, then closes the destination so
	 * the far side also sees the end.
	 */
	private static void pump(InputStream in, OutputStream out) {
		new Thread(() -> {
			try {
				in.transferTo(out);
				out.close();
			} catch (Throwable t) {
			}
		}).start();
	}

	/**
	 * A proxy serving one CONNECT to the given port, if the request carries the expected
	 * credentials.
	 */
	private static ServerSocket proxy(int target, String[] auth) throws Throwable {
		ServerSocket ss = new ServerSocket(0, 1, LO);
		new Thread(() -> {
			try {
				Socket s = ss.accept();
				InputStream in = s.getInputStream();
				StringBuilder req = new StringBuilder();
				// Reads one byte at a time up to the blank line that ends the headers, so no byte
				// after the request, such as the start of a TLS handshake, is consumed here
				// instead of being relayed.
				while (!req.toString().endsWith("\r\n\r\n")) {
					req.append((char) in.read());
				}
				// Stored before any reply is written, so the request text is in place once the
				// client has a response.
				auth[0] = req.toString();
				// Any request without this exact Basic credential gets a 407 and a closed socket.
				if (!req.toString().contains("Proxy-Authorization: Basic dXNlcjpwdw==")) {
					s.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
					s.close();
					return;
				}
				// The target is reached before the 200 reply is sent, and the reply carries an
				// extra header line before the blank line.
				Socket t = new Socket(LO, target);
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\nVia: test\r\n\r\n".getBytes());
				// Two pumps relay both directions unchanged, so a TLS session runs end to end
				// between client and echo server.
				pump(in, t.getOutputStream());
				pump(t.getInputStream(), s.getOutputStream());
			} catch (Throwable t) {
			}
		}).start();
		return ss;
	}

	private static String roundTrip(NetworkConnection nc) throws Throwable {
		try {
			// The declared length of 6 is the byte count of "hello\n".
			OutputStream out = nc.output(6);
			out.write("hello\n".getBytes());
			out.flush();
			// Returns the echoed line, upper-cased by the server; the finally block closes the
			// connection even when reading fails.
			return new BufferedReader(new InputStreamReader(nc.input())).readLine();
		} finally {
			nc.close();
		}
	}

	@Test
	public void plainAndTls() throws Throwable {
		// The same path runs once plain and once over TLS, where CLIENT makes the generated
		// certificate trusted.
		for (boolean tls : new boolean[] { false, true }) {
			try (ServerSocket ss = echoServer(tls)) {
				NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, LO, ss.getLocalPort(), tls,
						tls ? CLIENT : null, 5000);
				// The connection reports the peer's address, which here is the loopback address it
				// dialled.
				assertEquals(LO, nc.otherPartyAddress());
				assertEquals("HELLO", roundTrip(nc));
			}
		}
	}

	@Test
	public void sslUpgradeReleasesThePlainOutput() throws Throwable {
		// The accepted peer is held open so the client socket stays connected while it is wrapped.
		try (ServerSocket ss = new ServerSocket(0, 1, LO); Socket s = new Socket(LO, ss.getLocalPort());
				Socket peer = ss.accept()) {
			MonitoredSocket ms = new MonitoredSocket(s, null);
			// Only a weak reference is kept, so the stream can be collected once the socket drops
			// its own reference.
			WeakReference<MonitoredOutputStream> plain = new WeakReference<MonitoredOutputStream>(ms.out());
			// Wrapping with autoClose true layers TLS over the existing socket; no handshake runs
			// because nothing is read or written.
			ms.upgradedToSSL((SSLSocket) CLIENT.getSocketFactory().createSocket(s, "localhost", ss.getLocalPort(), true));
			ms.close();
			// System.gc is only a request, so it is retried up to 50 times, 20 ms apart, about one
			// second in all.
			for (int i = 0; i < 50 && plain.get() != null; i++) {
				System.gc();
				Thread.sleep(20);
			}
			assertNull(plain.get());
		}
	}

	@Test
	public void defaultTrustChecksTheHostName() throws Throwable {
		// The default context is process-wide, so the previous one is saved and restored in the
		// finally block.
		SSLContext def = SSLContext.getDefault();
		SSLContext.setDefault(CLIENT);
		// No context is passed, so the transport uses the default, which now trusts the
		// certificate; the handshake still has to fail, which leaves the host name as the reason.
		try (ServerSocket ss = echoServer(true)) {
			// The certificate names localhost, not 127.0.0.1.
			assertThrows(SSLHandshakeException.class,
					() -> TcpTransportLayer.INSTANCE.createSource(null, 0, LO, ss.getLocalPort(), true, null, 5000));
		} finally {
			SSLContext.setDefault(def);
		}
	}

	@Test
	public void tlsThroughProxy() throws Throwable {
		// One-slot array through which the proxy thread hands back the request text it received.
		String[] req = new String[1];
		try (ServerSocket ss = echoServer(true); ServerSocket px = proxy(ss.getLocalPort(), req)) {
			// The target host is given as a string and reached through the proxy, with TLS carried
			// inside the tunnel.
			NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, "127.0.0.1",
					ss.getLocalPort(), LO, px.getLocalPort(), "user", "pw", true, CLIENT, 5000);
			assertEquals("HELLO", roundTrip(nc));
			// The CONNECT line names the target exactly as the host string and port were passed.
			assertTrue(req[0].startsWith("CONNECT 127.0.0.1:" + ss.getLocalPort() + " HTTP/1.1\r\n"));
		}
	}

	@Test
	public void outputProgress() throws Throwable {
		try (ServerSocket ss = new ServerSocket(0, 1, LO)) {
			// Set when the client closes and transferTo reaches end of stream.
			long[] drained = new long[1];
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					drained[0] = s.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (Throwable e) {
				}
			});
			t.start();
			NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, LO, ss.getLocalPort(), false, null,
					5000);
			// Slot 0 keeps the last total passed to begin; slot 1 sums all update increments.
			long[] progress = new long[2];
			ProgressMonitor pm = new ProgressMonitor() {
				public void beginMultiPart(int nparts, long total) {
				}

				public void begin(int part, long total) {
					progress[0] = total;
				}

				public boolean abort() {
					return false;
				}

				public void update(long increment) {
					progress[1] += increment;
				}

				public void end(int part) {
				}

				public void endMultiPart(int part) {
				}
			};
			OutMessage m = new OutMessage();
			// Two packets of 100 and 70000 bytes.
			m.add(new Packet(Packet.TYPE_MIME, "text/xml", new LongByteInputStream(new byte[100])));
			m.add(new Packet(Packet.TYPE_MIME, "application/octet-stream", new LongByteInputStream(new byte[70000])));
			// Computed before sending and passed as the declared output length.
			long size = Network.packageSize(m);
			// Only the packets after the first are reported.
			Network.send(nc, nc.output(size), m, pm, null);
			// Closing lets the server's transferTo finish; join then waits up to five seconds
			// before drained is read.
			nc.close();
			t.join(5000);
			assertEquals(70000, progress[0]);
			assertEquals(70000, progress[1]);
			// The bytes the server received equal the size computed up front.
			assertEquals(size, drained[0]);
		}
	}

	@Test
	public void refusedConnections() throws Throwable {
		String[] req = new String[1];
		// Port 1 is never dialled, because the wrong password is rejected before the proxy
		// connects to its target.
		try (ServerSocket px = proxy(1, req)) {
			TransportLayer.ExConnect e = assertThrows(TransportLayer.ExConnect.class,
					() -> TcpTransportLayer.INSTANCE.createSource(null, 0, "127.0.0.1", 1, LO, px.getLocalPort(),
							"user", "bad", false, null, 5000));
			// The proxy's 407 status shows up in the exception message.
			assertTrue(e.getMessage().contains("407"));
		}
		int closed;
		// Binding and then closing a server socket yields a port that nothing listens on.
		try (ServerSocket ss = new ServerSocket(0, 1, LO)) {
			closed = ss.getLocalPort();
		}
		TransportLayer.ExConnect e = assertThrows(TransportLayer.ExConnect.class,
				() -> TcpTransportLayer.INSTANCE.createSource(null, 0, LO, closed, false, null, 5000));
		// The refused connection surfaces as ExConnect with the ConnectException kept as its
		// cause.
		assertTrue(e.getCause() instanceof java.net.ConnectException);
	}
}
