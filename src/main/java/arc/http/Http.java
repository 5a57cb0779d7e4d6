package arc.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP protocol numbers and helpers.
 */
public class Http {

	/**
	 * These are the only numbers protocolString accepts; any other value throws.
	 */
	public static final int HTTP = 1;
	public static final int HTTPS = 2;

	/**
	 * The name of the given protocol number.
	 */
	public static String protocolString(int proto) throws Throwable {
		switch (proto) {
		case HTTP:
			return ("http");
		case HTTPS:
			return ("https");
		default:
			throw new Exception("Invalid HTTP protocol: " + proto);
		}
	}

	/**
	 * The Basic authorization token (without the "Basic " prefix) for the user and password.
	 * 
	 * @param charset
	 *            The character set of user and password, or null for UTF-8.
	 */
	public static String authorization(Charset charset, String user, String password) {
		if (charset == null) {
			charset = StandardCharsets.UTF_8;
		}
		// A null password is sent as empty. User "u" and password "p" give "dTpw"; with no
		// password, "u:" is encoded.
		String up = user + ":" + (password == null ? "" : password);
		return (Base64.getEncoder().encodeToString(up.getBytes(charset)));
	}
}
