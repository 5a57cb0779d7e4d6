package arc.protocols;

import arc.exception.NotSupportedException;
import arc.streams.LongInputStream;
import arc.utils.CredentialedURL;

/**
 * Gives access to URLs of a protocol that the JDK does not handle. By default a handler can only
 * be read from.
 */
public abstract class ProtocolHandler {

	/**
	 * The state of the content a URL refers to.
	 */
	public static class ContentStatus {
		/**
		 * Only these two values come from the default contentStatus.
		 */
		public static final int ONLINE = 1;
		public static final int MISSING = 8;

		private int _status;

		public ContentStatus(int status) {
			_status = status;
		}

		public int status() {
			return (_status);
		}
	}

	private String _protocol;

	protected ProtocolHandler(String protocol) {
		_protocol = protocol;
	}

	/**
	 * The part of the URL after "protocol:" and any "//".
	 */
	public String path(String url) {
		String p = url.substring(url.indexOf(':') + 1);
		if (p.startsWith("//")) {
			p = p.substring(2);
		}
		return (p);
	}

	public CredentialedURL credentialedURL(String url) throws Throwable {
		return (new CredentialedURL(url));
	}

	public abstract LongInputStream openInputStream(CredentialedURL url, int priority) throws Throwable;

	public LongInputStream openInputStream(CredentialedURL url, int priority, long offset, long length)
			throws Throwable {
		// supportInputStreamOffset answers false to match this default.
		throw new NotSupportedException("Protocol '" + _protocol + "' cannot open a stream at an offset");
	}

	public boolean supportInputStreamOffset() {
		return (false);
	}

	/**
	 * The length of the content, or -1 if not known.
	 */
	public long length(CredentialedURL url) throws Throwable {
		// Opens the content only to ask its length; the stream is closed even if length() throws.
		LongInputStream in = openInputStream(url, -1);
		try {
			return (in.length());
		} finally {
			in.close();
		}
	}

	/**
	 * The MIME type of the content, or null if not known.
	 */
	public String type(CredentialedURL url) throws Throwable {
		// Opens the content only to ask its type; the stream is closed even if type() throws.
		LongInputStream in = openInputStream(url, -1);
		try {
			return (in.type());
		} finally {
			in.close();
		}
	}

	public boolean exists(CredentialedURL url) throws Throwable {
		try {
			// Any failure to open or close counts as absent, not only missing content.
			openInputStream(url, -1).close();
			return (true);
		} catch (Throwable t) {
			return (false);
		}
	}

	public boolean isDirectory(CredentialedURL url) throws Throwable {
		return (false);
	}

	/**
	 * @return The time, or null if not known.
	 */
	public Long lastModificationTime(CredentialedURL url) throws Throwable {
		return (null);
	}

	public ContentStatus contentStatus(CredentialedURL url) throws Throwable {
		// Built on exists(), so an error opening the content reads as MISSING.
		return (new ContentStatus(exists(url) ? ContentStatus.ONLINE : ContentStatus.MISSING));
	}

	public boolean supportsManagedReferences() {
		return (false);
	}

	public boolean supportOutput() {
		return (false);
	}

	public boolean supportDelete() {
		return (false);
	}

	/**
	 * false: nothing was changed.
	 */
	public boolean setReadOnly(CredentialedURL url) throws Throwable {
		return (false);
	}

	public boolean delete(CredentialedURL url) throws Throwable {
		throw new NotSupportedException("Protocol '" + _protocol + "' does not support deletion");
	}

	/**
	 * Writes the stream to the URL.
	 * 
	 * @return The URL written.
	 */
	public String copyTo(LongInputStream in, CredentialedURL url) throws Throwable {
		throw new NotSupportedException("Protocol '" + _protocol + "' does not support output");
	}

	/**
	 * Maps a URL internal to the handler back to one under the public URL.
	 */
	public String mapInternalToPublicURL(CredentialedURL publicUrl, String internalUrl) throws Throwable {
		// By default internal and public URLs are the same.
		return (internalUrl);
	}
}
