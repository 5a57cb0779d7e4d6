/*
 * Sends a packet message over HTTP to a loopback server thread. The thread parses each request,
 * decodes its body into packets, re-encodes them and writes the result back with either a
 * Content-Length or chunked transfer encoding. Client and server make two exchanges on one
 * kept-alive connection. The server thread stores the last request it parsed and any error it hit,
 * so the test thread can check both after joining it.
 */
package arc.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.http.ChunkedHttpOutputStream;
import arc.http.Http;
import arc.http.HttpInputStream;
import arc.http.HttpMessage;
import arc.http.HttpRequest;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.message.Packet;
import arc.network.transport.NetworkConnection;
import arc.network.transport.tcp.TcpTransportLayer;
import arc.streams.LongByteInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.KeyValuePair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Network.sendHttp to a loopback peer that reads each request with HttpRequest and echoes the
 * message back, sized or chunked.
 */
public class NetworkHttpTest {

	/**
	 * The request line is split on spaces into method, URI and version. Header lines are then read
	 * up to the first empty line, each split at its first colon and trimmed on both sides. The
	 * rest of the stream becomes the request body.
	 */
	static HttpRequest readRequest(HttpInputStream in, int port) throws Throwable {
		String[] rl = in.readLine().split(" ");
		List<KeyValuePair> ctrls = new ArrayList<KeyValuePair>();
		String line;
		while ((line = in.readLine()).length() > 0) {
			int idx = line.indexOf(':');
			ctrls.add(new KeyValuePair(line.substring(0, idx).trim(), line.substring(idx + 1).trim()));
		}
		return new HttpRequest(Http.HTTP, port, rl[0], rl[1], HttpMessage.Version.parse(rl[2]), ctrls, in);
	}

	private static void echo(ServerSocket ss, boolean chunked, AtomicReference<HttpRequest> seen) throws Throwable {
		try (Socket s = ss.accept()) {
			// One HttpInputStream is kept for both requests, because bytes the buffered stream has
			// already read ahead would be lost if it were replaced.
			HttpInputStream hin = new HttpInputStream(new BufferedInputStream(s.getInputStream()));
			// Two rounds, matching the client's two requests on the same socket.
			for (int i = 0; i < 2; i++) {
				HttpRequest req = readRequest(hin, ss.getLocalPort());
				seen.set(req);
				InMessage in = Network.next(req.next());
				OutMessage out = new OutMessage();
				while (in.hasNext()) {
					Packet p = in.next();
					// Each packet is read fully into a sized stream, so every response packet has
					// a known length even when the request packet was unsized.
					out.add(new Packet(Packet.TYPE_MIME, p.type(), new LongByteInputStream(p.stream().readAllBytes())));
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The response body is built in memory first so that its size is known before the
				// headers are written.
				Network.send(body, out);
				OutputStream os = s.getOutputStream();
				String h = "HTTP/1.1 200 OK\r\nContent-Type: application/mflux\r\nConnection: keep-alive\r\n";
				if (chunked) {
					os.write((h + "Transfer-Encoding: chunked\r\n\r\n").getBytes());
					ByteArrayOutputStream chunks = new ByteArrayOutputStream();
					OutputStream cos = new ChunkedHttpOutputStream(chunks);
					byte[] b = body.toByteArray();
					// The body goes to the chunked writer in two calls, first 7 bytes and then the
					// rest. The writer is closed before its bytes are copied out, so anything it
					// writes on close is included.
					cos.write(b, 0, 7);
					cos.write(b, 7, b.length - 7);
					cos.close();
					os.write(chunks.toByteArray());
				} else {
					os.write((h + "Content-Length: " + body.size() + "\r\n\r\n").getBytes());
					os.write(body.toByteArray());
					os.flush();
				}
			}
			// Wait for the client to close.
			s.getInputStream().read();
		}
	}

	private static void exchange(boolean chunked) throws Throwable {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Port 0 takes any free port on loopback; the client reads it back with getLocalPort.
		try (ServerSocket ss = new ServerSocket(0, 1, lo)) {
			AtomicReference<HttpRequest> seen = new AtomicReference<HttpRequest>();
			AtomicReference<Throwable> err = new AtomicReference<Throwable>();
			// Errors on the server thread are kept in err and rethrown after the join, so a
			// server-side failure still fails the test.
			Thread t = new Thread(() -> {
				try {
					echo(ss, chunked, seen);
				} catch (Throwable e) {
					err.set(e);
				}
			});
			t.start();
			NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, lo, ss.getLocalPort(), false,
					null, 5000);
			try {
				// Two exchanges on the one kept-open connection.
				for (int i = 0; i < 2; i++) {
					OutMessage m = new OutMessage();
					m.add(new Packet(Packet.TYPE_MIME, "text/xml", new LongByteInputStream("<a>1</a>".getBytes())));
					// A packet of unknown length makes the request chunked.
					m.add(new Packet(Packet.TYPE_MIME, "text/plain",
							chunked ? new UnsizedInputStream(new ByteArrayInputStream("two".getBytes()))
									: new LongByteInputStream("two".getBytes())));
					// This path is what the server later sees as req.uri().
					Network.setHttpURL("/__mflux_svc__");
					// "a=b" is expected to arrive as the request's cookie header value.
					Network.sendHttp("127.0.0.1", ss.getLocalPort(), Http.HTTP, false, null, null, "a=b", nc, m, null,
							null);
					// Reads and decodes the HTTP response from the same connection the request
					// went out on.
					InMessage r = Network.nextHttp(nc.input());
					assertEquals("<a>1</a>", new String(r.next().stream().readAllBytes()));
					assertEquals("two", new String(r.next().stream().readAllBytes()));
					// The server answers with "Connection: keep-alive", so the message must not
					// ask for a close; the second round depends on the connection staying open.
					assertTrue(!r.closeAfterExecute());
				}
			} finally {
				nc.close();
			}
			// The server thread ends once the client has closed, because its final read then
			// returns.
			t.join(5000);
			if (err.get() != null) {
				throw err.get();
			}
			// seen holds the second of the two requests. Its chunked flag must match whether an
			// unsized packet was sent.
			HttpRequest req = seen.get();
			assertEquals("/__mflux_svc__", req.uri());
			assertEquals("a=b", req.controlValue("cookie"));
			assertEquals(chunked, req.hasChunkedInput());
		}
	}

	@Test
	public void sizedExchange() throws Throwable {
		exchange(false);
	}

	@Test
	public void chunkedExchange() throws Throwable {
		exchange(true);
	}
}
