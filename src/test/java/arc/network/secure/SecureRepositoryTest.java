/*
 * Tests keystore-backed repositories of identities and trusted certificates. A key pair made with
 * keytool is imported as an identity, and its certificate as a trusted entity. Both are read back
 * through new repository objects and used for a TLS handshake over loopback. Finally they are
 * removed, and the removal must persist in the files.
 */
package arc.network.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import arc.network.transport.NetworkConnection;
import arc.network.transport.tcp.TcpTransportLayer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SecureRepositoryTest {

	/**
	 * The same password protects the PKCS12 file and both keystores.
	 */
	private static final Password PW = new UnencryptedPassword("secret".toCharArray());

	@Test
	public void importFindRemoveAndHandshake(@TempDir Path dir) throws Throwable {
		File p12 = dir.resolve("made.p12").toFile();
		// Runs keytool from the running JDK to write an RSA key pair for CN=loopback, valid for
		// two days, into a PKCS12 file.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"made", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=loopback", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		// Exit status 0 means the key store was written.
		assertEquals(0, p.waitFor());
		KeyStore made = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			made.load(in, PW.toCharArray());
		}
		Key key = made.getKey("made", PW.toCharArray());
		X509Certificate cert = (X509Certificate) made.getCertificate("made");
		X509Certificate[] chain = { cert };

		File ids = dir.resolve("ids.jks").toFile();
		File trust = dir.resolve("trust.jks").toFile();
		SecureIdentity id = new IdentityRepository(new FileBackedJavaKeyStoreManager(ids, PW)).add(key, chain, true);
		TrustedEntity te = new TrustRepository(new FileBackedJavaKeyStoreManager(trust, PW)).add(cert, true);

		// Read back from the files.
		IdentityRepository ir = new IdentityRepository(new FileBackedJavaKeyStoreManager(ids, PW));
		TrustRepository tr = new TrustRepository(new FileBackedJavaKeyStoreManager(trust, PW));
		// The repositories are new objects over the same files, so these matches come from what
		// add stored in the files.
		assertEquals(id.id(), ir.findMatching(key, chain).id());
		// Looking up the common name gives the identity's id.
		assertEquals(id.id(), ir.aliasForCommonName("loopback"));
		assertEquals(cert, tr.findMatching(cert).certificate());
		// Adding the same key and chain a second time must fail.
		assertThrows(ExIdentityAlreadyExists.class, () -> ir.add(key, chain, true));

		// Server holds the identity, client trusts it.
		SSLContext server = new SslContextFactory(ir, null).createContext();
		SSLContext client = new SslContextFactory(null, tr).createContext();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, lo)) {
			// The server thread echoes one byte plus one. Its errors are swallowed, so a failed
			// handshake shows up as a failed read assertion on the client side.
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					s.getOutputStream().write(s.getInputStream().read() + 1);
				} catch (Throwable e) {
				}
			});
			t.start();
			NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, lo, ss.getLocalPort(), true,
					client, 5000);
			java.io.OutputStream out = nc.output(1);
			// Sending 41 and getting back 42 shows the handshake completed and data flowed both
			// ways.
			out.write(41);
			out.flush();
			assertEquals(42, nc.input().read());
			nc.close();
		}

		// New repositories over the same files find nothing, so the removals were written out.
		ir.remove(id.id());
		tr.remove(te.id());
		assertNull(new IdentityRepository(new FileBackedJavaKeyStoreManager(ids, PW)).findMatching(key, chain));
		assertNull(new TrustRepository(new FileBackedJavaKeyStoreManager(trust, PW)).findMatching(cert));
	}
}
