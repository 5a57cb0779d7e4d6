/*
 * Tests URLUtil's probing, reading and writing over file: URLs and an in-process HTTP server, then
 * checks ProtocolConfig's registry and reads from a udp: URL that names a channel. The HTTP part
 * keeps its data in a map keyed by request path. URLUtil's writes can therefore be checked by
 * looking the path up afterwards. Each server and each channel is stopped or destroyed in a
 * finally block, so a failed assertion does not leave it running.
 */
package arc.protocols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.network.udp.ChannelDescriptor;
import arc.network.udp.InputChannel;
import arc.network.udp.OutputChannel;
import arc.streams.LongByteInputStream;
import arc.streams.LongInputStream;
import arc.utils.URLUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * URLUtil over file: and http: (a loopback peer), and the protocols ProtocolConfig registers.
 */
public class ProtocolConfigTest {

	@Test
	public void fileAndHttp(@TempDir Path dir) throws Throwable {
		Path f = dir.resolve("a.txt");
		Files.write(f, "file content".getBytes());
		String furl = f.toUri().toString();
		assertTrue(URLUtil.exists(furl));
		// "file content" is 12 bytes, so the reported length must equal the bytes written.
		assertEquals(12, URLUtil.contentLength(furl));
		try (LongInputStream in = URLUtil.openStream(furl)) {
			assertEquals("file content", new String(in.readAllBytes()));
		}
		String copy = dir.resolve("b.txt").toUri().toString();
		// The copy goes to b.txt through a file: URL, and the next line reads it back straight
		// from disk.
		URLUtil.copyTo(new LongByteInputStream("copied".getBytes()), new arc.utils.CredentialedURL(copy));
		assertEquals("copied", new String(Files.readAllBytes(dir.resolve("b.txt"))));

		Map<String, byte[]> store = new HashMap<String, byte[]>();
		store.put("/doc", "http content".getBytes());
		// Port 0 lets the operating system choose a free port, which is read back below to build
		// the base URL. A backlog of 0 means the system default.
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// PUT stores the body under the request path and answers 201 with no body. Any other
		// method looks the path up and answers 404 when it is absent, otherwise 200 with the
		// length.
		hs.createContext("/", x -> {
			if (x.getRequestMethod().equals("PUT")) {
				store.put(x.getRequestURI().getPath(), x.getRequestBody().readAllBytes());
				x.sendResponseHeaders(201, -1);
			} else {
				byte[] b = store.get(x.getRequestURI().getPath());
				x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
				// HEAD receives the status and length but no body.
				if (b != null && !x.getRequestMethod().equals("HEAD")) {
					x.getResponseBody().write(b);
				}
			}
			// Closing the exchange completes the response; without it the client would wait for
			// more.
			x.close();
		});
		hs.start();
		try {
			String base = "http://127.0.0.1:" + hs.getAddress().getPort();
			assertTrue(URLUtil.exists(base + "/doc"));
			// "/none" is not in the map, so the handler answers 404.
			assertFalse(URLUtil.exists(base + "/none"));
			assertEquals(12, URLUtil.contentLength(base + "/doc"));
			try (LongInputStream in = URLUtil.openStream(base + "/doc")) {
				assertEquals("http content", new String(in.readAllBytes()));
			}
			// Only the PUT branch writes into store, so finding the bytes under /new shows that
			// copyTo sent them as a PUT body.
			URLUtil.copyTo(new LongByteInputStream("put".getBytes()), new arc.utils.CredentialedURL(base + "/new"));
			assertArrayEquals("put".getBytes(), store.get("/new"));
			try (OutputStream os = URLUtil.openOutputStream(base + "/out")) {
				os.write("written".getBytes());
			}
			// The check comes after the try block, so it runs only once the output stream has been
			// closed.
			assertArrayEquals("written".getBytes(), store.get("/out"));
		} finally {
			hs.stop(0);
		}
	}

	@Test
	public void registeredProtocols() throws Throwable {
		assertTrue(ProtocolConfig.exists("ARCHIVE"));
		assertTrue(ProtocolConfig.valid("udp://feed"));
		// The test expects no registered handler for http: URLs.
		assertNull(ProtocolConfig.handlerFor("http://127.0.0.1/"));
		assertTrue(ProtocolConfig.protocols().contains("udp"));

		int port;
		// The socket is bound only to obtain a free local port number, and is closed before the
		// channel uses that port.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// The nanoTime suffix gives each run a fresh channel name for the udp: URL to refer to.
		String name = "feed-" + System.nanoTime();
		// Both channels use this one descriptor, so the output sends to the address and port the
		// input listens on.
		ChannelDescriptor cd = new ChannelDescriptor(name, InetAddress.getByName("127.0.0.1"), port);
		InputChannel ic = InputChannel.create(cd, 512, 10, 0);
		OutputChannel oc = OutputChannel.create(cd, 512);
		try {
			ic.start();
			oc.start();
			try (LongInputStream in = URLUtil.openStream("udp://" + name)) {
				OutputStream os = oc.output();
				os.write("over udp".getBytes());
				// "over udp" is exactly 8 bytes, so a single read of 8 must return all of it.
				os.flush();
				byte[] b = new byte[8];
				assertEquals(8, in.read(b, 0, 8));
				assertEquals("over udp", new String(b));
			}
		} finally {
			ic.destroy();
			oc.destroy();
		}
	}
}
