package arc.http;

import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.utils.KeyValuePair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splits a multipart/form-data body (RFC 7578). Parts without a file name become variables;
 * parts with one become attachments, held in temporary files until closed.
 */
public class MultipartFormInputStream {

	private static class Attachment {
		private File _file;
		private LongFileInputStream _in;

		private Attachment(File file) {
			_file = file;
		}
	}

	private int _maxNbParts;
	private List<KeyValuePair> _vars = new ArrayList<KeyValuePair>();
	private List<Attachment> _attachments = new ArrayList<Attachment>();

	/**
	 * @param maxNbParts
	 *            The most parts allowed, or -1 for no limit.
	 */
	public MultipartFormInputStream(int maxNbParts) {
		// 0 refuses every part; any negative value means no limit.
		_maxNbParts = maxNbParts;
	}

	/**
	 * Reads the whole form.
	 * 
	 * @param boundary
	 *            The boundary parameter of the content type (may be quoted, and may be followed by
	 *            other parameters).
	 * @param remaining
	 *            The length of the body, or -1 if not known.
	 * @param vl
	 *            Told of each variable, may be null.
	 */
	public void parse(LongInputStream in, String boundary, long remaining, FormVariableListener vl)
			throws Throwable {
		// Later content-type parameters are dropped, then surrounding quotes. The length check
		// leaves a lone quote as is.
		int idx = boundary.indexOf(';');
		if (idx != -1) {
			boundary = boundary.substring(0, idx);
		}
		boundary = boundary.trim();
		if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		// ISO-8859-1 maps each char to one byte, matching how body bytes are compared.
		byte[] delim = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		// The failure table lets the delimiter be found in a single pass over the body.
		int[] fail = failure(delim);
		HttpInputStream is = new HttpInputStream(new BufferedInputStream(in, 8192));

		// The first boundary may start the body, so the body is matched as if preceded by CRLF.
		if (!copyTo(is, delim, fail, 2, null)) {
			throw new IOException("Invalid multipart form: no boundary '" + boundary + "'");
		}
		int nbParts = 0;
		while (true) {
			// After a boundary, "--" ends the form; anything else, up to LF, starts a part.
			int c1 = is.read();
			int c2 = is.read();
			if (c1 == '-' && c2 == '-') {
				break;
			}
			// Anything else up to the line end (transport padding) is skipped.
			int c = c2;
			while (c != '\n') {
				if (c == -1) {
					throw new IOException("Invalid multipart form: unexpected end of data");
				}
				c = is.read();
			}
			// Counted before the part is read, so with maxNbParts 0 the first part is refused.
			nbParts++;
			if (_maxNbParts >= 0 && nbParts > _maxNbParts) {
				throw new IOException("Multipart form has more than the " + _maxNbParts + " part(s) allowed");
			}
			String disp = null;
			String type = null;
			String line;
			// Header lines without a colon are skipped. Only Content-Disposition and Content-Type
			// are kept, and the last of each wins.
			while ((line = readLine(is)).length() > 0) {
				int ci = line.indexOf(':');
				if (ci == -1) {
					continue;
				}
				String hn = line.substring(0, ci).trim();
				if (hn.equalsIgnoreCase("Content-Disposition")) {
					disp = line.substring(ci + 1).trim();
				} else if (hn.equalsIgnoreCase("Content-Type")) {
					type = line.substring(ci + 1).trim();
				}
			}
			// Parameter names match whole, ignoring case, so "filename" never matches "name".
			String name = parameter(disp, "name");
			String fileName = parameter(disp, "filename");
			boolean found;
			// A part with no file name is held in memory and decoded as UTF-8. Without a name it
			// is read and dropped.
			if (fileName == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				found = copyTo(is, delim, fail, 0, bos);
				String value = bos.toString("UTF-8");
				if (name != null) {
					_vars.add(new KeyValuePair(name, value));
					if (vl != null) {
						vl.variable(name, value);
					}
				}
			} else {
				File f = File.createTempFile("mpf", ".part");
				Attachment a = new Attachment(f);
				// Listed before the copy, so closeAllAttachments removes the file even when the
				// copy throws; _in is then null.
				_attachments.add(a);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
				try {
					found = copyTo(is, delim, fail, 0, os);
				} finally {
					os.close();
				}
				a._in = new LongFileInputStream(f, true);
				a._in.setType(type);
				// The text after the last dot of the file name sets the type extension. A name
				// without a dot sets none.
				int ei = fileName.lastIndexOf('.');
				if (ei != -1) {
					a._in.setTypeExt(fileName.substring(ei + 1));
				}
			}
			// A part ended by end of data rather than a boundary fails the parse; the parts before
			// it stay kept.
			if (!found) {
				throw new IOException("Invalid multipart form: missing closing boundary");
			}
		}
	}

	private static String readLine(HttpInputStream is) throws IOException {
		String line = is.readLine();
		// End of data inside part headers is an error.
		if (line == null) {
			throw new IOException("Invalid multipart form: unexpected end of data");
		}
		// Header bytes are UTF-8.
		return (new String(line.getBytes("ISO-8859-1"), "UTF-8"));
	}

	/**
	 * The value of a parameter such as name="x" in a header value.
	 */
	private static String parameter(String header, String name) {
		if (header == null) {
			return (null);
		}
		for (String p : header.split(";")) {
			p = p.trim();
			int idx = p.indexOf('=');
			if (idx != -1 && p.substring(0, idx).trim().equalsIgnoreCase(name)) {
				String v = p.substring(idx + 1).trim();
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return (v);
			}
		}
		return (null);
	}

	/**
	 * f[i] is the length of the longest proper prefix of p that also ends at p[i]. "abab" gives
	 * {0,0,1,2}.
	 */
	private static int[] failure(byte[] p) {
		int[] f = new int[p.length];
		int k = 0;
		for (int i = 1; i < p.length; i++) {
			// On a mismatch, fall back to the next shorter prefix that could still match.
			while (k > 0 && p[i] != p[k]) {
				k = f[k - 1];
			}
			if (p[i] == p[k]) {
				k++;
			}
			f[i] = k;
		}
		return (f);
	}

	/**
	 * Copies bytes to out (if not null) until the delimiter, which is consumed.
	 * 
	 * @param matched
	 *            The number of delimiter bytes taken as already matched.
	 * @return False if the data ended first.
	 */
	private static boolean copyTo(InputStream is, byte[] delim, int[] fail, int matched, OutputStream out)
			throws IOException {
		// j counts delimiter bytes matched so far. They are held back from out until the match
		// fails.
		int j = matched;
		int b;
		while ((b = is.read()) != -1) {
			// On a mismatch, j - fail[j-1] held bytes can no longer start a match, so they go to
			// out. They are taken from delim because they equal its prefix.
			while (j > 0 && b != (delim[j] & 0xff)) {
				int k = fail[j - 1];
				if (out != null) {
					out.write(delim, 0, j - k);
				}
				j = k;
			}
			if (b == (delim[j] & 0xff)) {
				j++;
				// The whole delimiter matched. It is consumed and none of it goes to out.
				if (j == delim.length) {
					return (true);
				}
			} else if (out != null) {
				out.write(b);
			}
		}
		// At end of data, held partial-match bytes are not written.
		return (false);
	}

	public Collection<KeyValuePair> variables() {
		return (_vars);
	}

	public int numberOfAttachments() {
		return (_attachments.size());
	}

	/**
	 * The content of the i'th file part. Its type is the part's content type.
	 */
	public LongInputStream attachment(int i) {
		// Throws IndexOutOfBoundsException for i outside 0 to numberOfAttachments()-1.
		return (_attachments.get(i)._in);
	}

	/**
	 * Closes the attachments and removes their temporary files.
	 */
	public void closeAllAttachments() {
		for (Attachment a : _attachments) {
			// Close failures are ignored so every file still gets deleted.
			try {
				// _in is null for a file whose copy failed.
				if (a._in != null) {
					a._in.close();
				}
			} catch (Throwable t) {
			}
			a._file.delete();
		}
		// The list is emptied, so a second call does nothing.
		_attachments.clear();
	}
}
