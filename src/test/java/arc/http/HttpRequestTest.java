/*
 * Builds HttpRequest objects directly from a method, URI, header list and in-memory body. The
 * tests cover query and form variables, multipart parts, Accept-Encoding choice, chunked bodies
 * and Host parsing. The request helper sets the scheme, port 8080 and HTTP/1.1 in every case, so
 * only the given headers and body vary.
 */
package arc.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.utils.KeyValuePair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class HttpRequestTest {

	/**
	 * headers alternates names and values, so it must have an even length; an odd length would
	 * index past the end.
	 */
	private static HttpRequest request(String method, String uri, String body, String... headers) throws Throwable {
		List<KeyValuePair> ctrls = new ArrayList<KeyValuePair>();
		for (int i = 0; i < headers.length; i += 2) {
			ctrls.add(new KeyValuePair(headers[i], headers[i + 1]));
		}
		HttpInputStream in = new HttpInputStream(new ByteArrayInputStream(body.getBytes("UTF-8")));
		return new HttpRequest(Http.HTTP, 8080, method, uri, new HttpMessage.Version(1, 1), ctrls, in);
	}

	@Test
	public void queryVariablesAndUrlEncodedForm() throws Throwable {
		String body = "b=two+words&C=3";
		HttpRequest r = request("POST", "/svc/x?a=1&a=2", body, "Content-Type", HttpRequest.FORM_URL_ENCODED,
				"Content-Length", String.valueOf(body.length()));
		assertEquals("/svc/x", r.uri());
		// A repeated query variable gives its values joined with ", " in order: "a=1&a=2" becomes
		// "1, 2".
		assertEquals("1, 2", r.variableValue("a"));
		// Form fields become variables only after processForm reads the body. "+" decodes to a
		// space, and "C" is found as "c", while rawVariables keeps the original case.
		r.processForm();
		assertEquals("two words", r.variableValue("b"));
		assertEquals("3", r.variableValue("c"));
		assertEquals("3", r.rawVariables().get("C"));
	}

	@Test
	public void absoluteUriKeepsItsQuery() throws Throwable {
		// For an absolute URI, uri() keeps only the path, and the query string is still parsed
		// into variables.
		HttpRequest r = request("GET", "http://example.org:8080/svc/x?a=1", "");
		assertEquals("/svc/x", r.uri());
		assertEquals("1", r.variableValue("a"));
	}

	@Test
	public void multipartForm() throws Throwable {
		// The file part's data contains "--Xy-\r", which starts like the boundary "XyZ" but is not
		// one. It must stay in the content, while the CRLF before the real closing delimiter is
		// dropped.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nA title\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nline1\r\n--Xy-\r\r\n--XyZ--\r\n";
		HttpRequest r = request("POST", "/up", body, "Content-Type", "multipart/form-data; boundary=XyZ",
				"Content-Length", String.valueOf(body.length()));
		List<String> seen = new ArrayList<String>();
		// The callback sees only the text field "title"; the file part is left for next().
		r.processForm((name, value) -> seen.add(name + "=" + value));
		assertEquals(Arrays.asList("title=A title"), seen);
		assertEquals("A title", r.variableValue("title"));
		assertEquals(1, r.numberOfFormParts());
		arc.streams.LongInputStream f = r.next();
		assertEquals("text/plain", f.type());
		// The part data ends before the CRLF that precedes "--XyZ--", so the near-boundary text
		// and its trailing CR are kept.
		assertEquals("line1\r\n--Xy-\r", new String(f.readAllBytes(), "UTF-8"));
		r.discard();
	}

	@Test
	public void multipartFormPartLimit() throws Throwable {
		String body = "--b\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n1\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"y\"\r\n\r\n2\r\n--b--\r\n";
		HttpRequest r = request("POST", "/up", body, "Content-Type", "multipart/form-data; boundary=b",
				"Content-Length", String.valueOf(body.length()));
		try {
			// With a limit of one part, the second part makes processForm throw an IOException
			// whose message names the limit. Returning normally fails the test through the
			// AssertionError.
			r.processForm(1);
			throw new AssertionError("two parts accepted with a limit of one");
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().contains("1 part"));
		}
	}

	@Test
	public void compressionChoice() throws Throwable {
		// "br" is not one of the known types and gzip has q=0, so only deflate (q=0.5) remains.
		HttpRequest r = request("GET", "/", "", "Accept-Encoding", "br, gzip;q=0, deflate;q=0.5");
		assertEquals(Arrays.asList(HttpCompression.DEFLATE), r.acceptedCompressionTypes());
		// With no Accept-Encoding header the list is empty, but a header naming only unknown types
		// gives null, so callers can tell the two cases apart.
		assertEquals(0, request("GET", "/", "").acceptedCompressionTypes().size());
		assertNull(request("GET", "/", "", "Accept-Encoding", "br").acceptedCompressionTypes());
	}

	@Test
	public void chunkedBodyReadWithoutHasNext() throws Throwable {
		// The chunks are 5 and 6 bytes, the "; x=y" extension is skipped, and the zero chunk ends
		// the body. The trailer line and "NEXT" after it are not part of the returned body.
		HttpRequest r = request("POST", "/", "5\r\nhello\r\n6; x=y\r\n world\r\n0\r\nT: v\r\n\r\nNEXT",
				"Transfer-Encoding", "chunked");
		assertEquals("hello world", new String(r.next().readAllBytes(), "UTF-8"));
	}

	@Test
	public void headersWithoutContentTypeOrWithIPv6Host() throws Throwable {
		// For a bracketed IPv6 host, host() drops the port and keeps the brackets; for
		// "example.org:80" it drops ":80".
		HttpRequest r = request("GET", "/", "", "Host", "[::1]:8443");
		assertNull(r.contentTypeParameter("charset"));
		assertEquals("[::1]", r.host());
		assertEquals("example.org", request("GET", "/", "", "Host", "example.org:80").host());
	}
}
