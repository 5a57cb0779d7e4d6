package arc.http;

import arc.utils.KeyValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An HTTP message: the protocol version and the header ("control") lines.
 */
public abstract class HttpMessage {

	/**
	 * The HTTP version of a message, e.g. HTTP/1.1.
	 */
	public static class Version {
		private int _major;
		private int _minor;

		public Version(int major, int minor) {
			_major = major;
			_minor = minor;
		}

		/**
		 * Parses the form "HTTP/major.minor".
		 */
		public static Version parse(String v) throws Throwable {
			if (v == null || !v.startsWith("HTTP/")) {
				throw new Exception("Invalid HTTP version: " + v);
			}
			// The search starts after "HTTP/". "HTTP/2" gives 2.0 and "HTTP/1.1" gives 1.1.
			int idx = v.indexOf('.', 5);
			try {
				if (idx == -1) {
					return (new Version(Integer.parseInt(v.substring(5)), 0));
				}
				return (new Version(Integer.parseInt(v.substring(5, idx)), Integer.parseInt(v.substring(idx + 1))));
			} catch (NumberFormatException e) {
				throw new Exception("Invalid HTTP version: " + v);
			}
		}

		@Override
		public String toString() {
			return ("HTTP/" + _major + "." + _minor);
		}
	}

	private Version _version;
	private List<KeyValuePair> _ctrls;

	protected HttpMessage(Version version, List<KeyValuePair> ctrls) {
		_version = version;
		// A given list is kept as is, so the caller and this message share it.
		_ctrls = (ctrls == null) ? new ArrayList<KeyValuePair>() : ctrls;
	}

	/**
	 * The value of the first header of that name, ignoring case.
	 * 
	 * @return The value, or null if there is no such header.
	 */
	public String controlValue(String name) {
		for (KeyValuePair kv : _ctrls) {
			// Only the first header of a repeated name counts.
			if (kv.key().equalsIgnoreCase(name)) {
				return (kv.value());
			}
		}
		return (null);
	}

	/**
	 * This is the live list, so changes made through it change this message.
	 */
	public Collection<KeyValuePair> controls() {
		return (_ctrls);
	}

	/**
	 * The header names, each once.
	 */
	public Collection<String> controlKeys() {
		// Keeps first-seen order. Names that differ only in case stay separate entries.
		Collection<String> keys = new LinkedHashSet<String>();
		for (KeyValuePair kv : _ctrls) {
			keys.add(kv.key());
		}
		return (keys);
	}

	public void clearControls() {
		_ctrls.clear();
	}

	public void addControl(String name, String value) {
		_ctrls.add(new KeyValuePair(name, value));
	}

	/**
	 * Is the body sent with the chunked transfer coding?
	 */
	public boolean hasChunkedInput() {
		String te = controlValue("Transfer-Encoding");
		if (te == null) {
			return (false);
		}
		// Chunked must be the last coding applied.
		int idx = te.lastIndexOf(',');
		// "gzip, chunked" is chunked and "chunked, gzip" is not. With no comma the whole value is
		// compared. Only the first Transfer-Encoding header is checked.
		return (te.substring(idx + 1).trim().equalsIgnoreCase("chunked"));
	}

	/**
	 * Discards what remains of the message body.
	 */
	public abstract void discard() throws Throwable;
}
