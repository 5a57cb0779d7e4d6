/*
 * Sends a SimpleSOAPMessage through HTTPSoapDestination to a one-connection server running on a
 * local thread. The thread records the raw request headers and body, then answers with a chunked
 * SOAP envelope. The test checks the request line, the Basic Authorization header and the body the
 * destination sent, and the value parsed from the reply.
 */
package arc.http.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.http.ChunkedHttpOutputStream;
import arc.http.HttpInputStream;
import arc.xml.XmlDoc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

public class HTTPSoapDestinationTest {

	@Test
	public void sendWithBasicAuthAndChunkedReply() throws Throwable {
		// Holds what the server thread saw, or the exception it hit, so the main thread can assert
		// on it after join.
		AtomicReference<String> request = new AtomicReference<String>();
		// Port 0 asks for any free port and the backlog is 1; the socket is bound to the loopback
		// address only.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					HttpInputStream in = new HttpInputStream(new BufferedInputStream(s.getInputStream()));
					StringBuilder sb = new StringBuilder();
					int length = 0;
					String line;
					// Header lines are read until the blank line. substring(15) skips the 15
					// characters of "Content-Length:", so exactly the body length can be read
					// next.
					while ((line = in.readLine()).length() > 0) {
						sb.append(line).append('\n');
						if (line.startsWith("Content-Length:")) {
							length = Integer.parseInt(line.substring(15).trim());
						}
					}
					sb.append(new String(in.readNBytes(length), "UTF-8"));
					request.set(sb.toString());
					String reply = "<soap:Envelope xmlns:soap=\"" + SOAPMessage.URI_SOAP + "\"><soap:Body>"
							+ "<GetPriceResponse xmlns=\"urn:shop\"><price>1.5</price></GetPriceResponse>"
							+ "</soap:Body></soap:Envelope>";
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					OutputStream cos = new ChunkedHttpOutputStream(body);
					byte[] b = reply.getBytes("UTF-8");
					// The reply goes out in two writes, the first 20 bytes and then the rest, so
					// the client must join chunks to get the envelope back.
					cos.write(b, 0, 20);
					cos.write(b, 20, b.length - 20);
					cos.close();
					OutputStream os = s.getOutputStream();
					os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\n"
							+ "Transfer-Encoding: chunked\r\n\r\n").getBytes());
					os.write(body.toByteArray());
					os.flush();
				} catch (Throwable e) {
					request.set(e.toString());
				}
			});
			t.start();
			HTTPSoapDestination d = new HTTPSoapDestination("127.0.0.1", ss.getLocalPort(), "shop", "urn:shop");
			d.setAuthentication(new HTTPSOAPBasicAuthentication("user", "pw"));
			SimpleSOAPMessage m = new SimpleSOAPMessage("GetPrice", "GetPriceResponse");
			m.set("item", "apple");
			XmlDoc.Element r = m.sendTo(d);
			// Waits at most five seconds for the server thread so a stuck exchange cannot hang the
			// test.
			t.join(5000);
			assertEquals("1.5", r.value("price"));
			String req = request.get();
			// The destination sends an absolute URI built from host, port and the "shop" path in
			// the request line.
			assertTrue(req.startsWith("POST http://127.0.0.1:" + ss.getLocalPort() + "/shop HTTP/1.1\n"), req);
			// The header value is the Basic credential built from "user" and "pw".
			assertTrue(req.contains("Authorization: Basic dXNlcjpwdw==\n"), req);
			assertTrue(req.contains("<GetPrice xmlns=\"urn:shop\"><item>apple</item></GetPrice>"), req);
		}
	}
}
