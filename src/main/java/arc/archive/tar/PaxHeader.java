package arc.archive.tar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A POSIX.1-2001 extended header: records of the form "<length> <key>=<value>\n". Its values
 * override the matching fields of the ustar header of the next entry ('x') or of every later entry
 * ('g').
 */
public class PaxHeader {

	private Map<String,String> _values = new HashMap<String,String>();

	private PaxHeader() {
	}

	/**
	 * Parses the records held in the given stream (the data of a PAX header entry).
	 *
	 * @param is The data of the header entry.
	 * @return The header.
	 * @throws IOException
	 */
	public static PaxHeader parse(InputStream is)
	  throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The whole entry data is read into memory before parsing.
		while ((n = is.read(buf, 0, buf.length)) > 0)
			bos.write(buf, 0, n);
		byte[] data = bos.toByteArray();

		PaxHeader ph = new PaxHeader();
		int idx = 0;
		// A NUL byte ends the records, as the padding of the entry data is zero-filled.
		while (idx < data.length && data[idx] != 0) {
			// the length counts the whole record, from its first digit to the trailing newline
			int sp = idx;
			int length = 0;
			while (sp < data.length && data[sp] >= '0' && data[sp] <= '9')
				length = length * 10 + (data[sp++] - '0');
			// A record is rejected when it has no digits, no space after the length, or a length
			// that runs past the data.
			if (sp >= data.length || data[sp] != ' ' || length <= 0 || idx + length > data.length)
				throw new IOException("Invalid PAX header record at offset " + idx);
			// The key and value run from after the space to before the trailing newline. For "18
			// path=a/b/c.txt\n": idx 0, sp 2, offset 3, count 18 - 2 - 2 = 14.
			String kv = new String(data, sp + 1, idx + length - sp - 2, StandardCharsets.UTF_8);
			// Split at the first '=', so a value may itself contain '='.
			int eq = kv.indexOf('=');
			if (eq == -1)
				throw new IOException("Invalid PAX header record: '" + kv + "'");
			String value = kv.substring(eq + 1);
			// an empty value removes the keyword
			if (value.length() == 0)
				ph._values.remove(kv.substring(0, eq));
			else
				ph._values.put(kv.substring(0, eq), value);
			idx += length;
		}
		return (ph);
	}

	/**
	 * @return The path, or null if the header has none.
	 */
	public String path() {
		return (_values.get("path"));
	}

	/**
	 * @return The size, or null if the header has none.
	 */
	public Long size() {
		String s = _values.get("size");
		// A value that is not a whole number throws NumberFormatException.
		return ((s == null) ? null : Long.valueOf(s));
	}

	/**
	 * @return The modification time (seconds, possibly fractional), or null if the header has
	 *         none.
	 */
	public Date modifyTime() {
		String s = _values.get("mtime");
		// Seconds are turned into milliseconds: "1234567890.5" becomes 1234567890500. Digits below
		// one millisecond are dropped.
		return ((s == null) ? null : new Date(new BigDecimal(s).movePointRight(3).longValue()));
	}

	/**
	 * @return The charset of the header's text fields, or null for the default.
	 */
	public Charset charSet() {
		String s = _values.get("hdrcharset");
		// Without the keyword, or with the UTF-8 identifier, this returns null so the default
		// charset is used.
		if (s == null || s.equals("ISO-IR 10646 2000 UTF-8"))
			return (null);
		// "BINARY": names are undecoded bytes
		return (StandardCharsets.ISO_8859_1);
	}
}
