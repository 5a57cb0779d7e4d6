/*
 * Form-encodes and decodes strings in UTF-8, passing null through; decodeParameters splits a query
 * on a separator and decodes each name and value into KeyValuePair entries, returning an empty
 * list for a null query.
 */
package arc.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * URL (application/x-www-form-urlencoded) encoding and decoding, in UTF-8.
 */
public class UrlEncode {

	public static String encode(String s) {
		if (s == null) {
			return (null);
		}
		return (URLEncoder.encode(s, StandardCharsets.UTF_8));
	}

	public static String decode(String s) {
		if (s == null) {
			return (null);
		}
		return (URLDecoder.decode(s, StandardCharsets.UTF_8));
	}

	/**
	 * Decodes "name=value" parameters split by the separator. A parameter without '=' has a null
	 * value; empty parameters are skipped.
	 */
	public static Collection<KeyValuePair> decodeParameters(String query, char separator) {
		List<KeyValuePair> ps = new ArrayList<KeyValuePair>();
		if (query == null) {
			return (ps);
		}
		int start = 0;
		// The <= bound lets the text after the last separator be read; a trailing separator leaves
		// an empty piece that is skipped. For example "a=1&&b" gives (a, 1) and (b, null).
		while (start <= query.length()) {
			int end = query.indexOf(separator, start);
			if (end == -1) {
				end = query.length();
			}
			String p = query.substring(start, end);
			if (p.length() > 0) {
				int idx = p.indexOf('=');
				if (idx == -1) {
					ps.add(new KeyValuePair(decode(p), null));
				} else {
					// Splits at the first '=', so "k=a=b" gives the name k and the value a=b.
					ps.add(new KeyValuePair(decode(p.substring(0, idx)), decode(p.substring(idx + 1))));
				}
			}
			start = end + 1;
		}
		return (ps);
	}

}
