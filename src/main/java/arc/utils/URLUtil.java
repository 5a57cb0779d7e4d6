package arc.utils;

import arc.exception.NotSupportedException;
import arc.http.HttpLastModifiedDate;
import arc.protocols.ProtocolConfig;
import arc.protocols.ProtocolHandler;
import arc.streams.LongFileInputStream;
import arc.streams.LongFileOutputStream;
import arc.streams.LongFilterOutputStream;
import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;
import arc.streams.StreamCopy;
import arc.streams.StreamUtil;
import arc.streams.UnsizedUrlInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A Utility to help perform certain operations on URL's. The methods are similar
 * to some provided by the File object.
 * 
 */
public class URLUtil {

	public static final int DEFAULT_URL_READ_TIMEOUT = 2 * 60 * 1000;
	public static final int DEFAULT_URL_READ_TIMEOUT_SECS = 2 * 60;

	private static final String URL_FILE_SEPERATOR = "/";
	private static final String URL_PROTOCOL_SEPERATOR = ":/";
	private static final String URL_PORT_SEPERATOR = ":";

	public static final String ARC_CHECKUM_HEADER_FIELD = "x-arc-content-csum";
	public static final String PROTO_FILE = "file:/";
	public static final String PROTO_HTTP = "http:/";
	public static final String PROTO_HTTPS = "https:/";
	public static final String PROTO_S3 = "s3:/";

	public static final int STATUS_ONLINE = 1;
	public static final int STATUS_MISSING = 2;
	public static final int STATUS_REACHABLE = 3;
	public static final int STATUS_UNREACHABLE = 4;
	public static final int STATUS_UNKNOWN = 5;
	public static final int STATUS_OFFLINE = 6;

	/**
	 * A Simple holder for URL Components.
	 * 
	 */
	public static class URLComponents {
		private String _proto;
		private String _host;
		private int _port;
		private String _path;

		public URLComponents(String protocol, String host, int port, String path) {
			_proto = protocol;
			_host = host;
			_port = port;
			_path = path;
		}

		public String protocol() {
			return _proto;
		}

		public String host() {
			return _host;
		}

		/**
		 * -1 is the value parse() uses when no port was given; parse() rejects any other
		 * non-positive port.
		 */
		public boolean portHasBeenSet() {
			if (_port == -1) {
				return false;
			}

			return true;
		}

		public int port() {
			return _port;
		}

		public String path() {
			return _path;
		}

		public void setPath(String path) {
			_path = path;
		}

		public String url() {
			if (_host == null || _proto == null) {
				return null;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(_proto);
			sb.append(URL_PROTOCOL_SEPERATOR);
			sb.append(URL_FILE_SEPERATOR);
			sb.append(_host);
			if (_port != -1) {
				sb.append(URL_PORT_SEPERATOR);
				sb.append(_port);
			}

			sb.append(URL_FILE_SEPERATOR);
			if (StringUtil.hasValue(_path)) {
				sb.append(_path);
			}

			return sb.toString();
		}
	}

	private static volatile int _readTimeout = DEFAULT_URL_READ_TIMEOUT;

	/**
	 * The default read timeout.
	 * <p>
	 * Initially 2 minutes.
	 * 
	 * @return The number of milliseconds to wait for bytes to be read before
	 *         timing out a URL read connection.
	 */
	public static int readTimeout() {
		return _readTimeout;
	}

	/**
	 * Set the default read timeout in milliseconds.
	 * 
	 * @param timeout
	 *            The new default timeout
	 */
	public static void setReadTimeout(int timeout) {
		_readTimeout = timeout;
	}

	/**
	 * Set the default read timeout in seconds.
	 * 
	 * @param timeout
	 *            The new default timeout
	 */
	public static void setReadTimeoutSecs(int timeout) {
		setReadTimeout(timeout * 1000);
	}

	/** Parses a URL of the format : protocol://hostname:port/objectpath */
	public static URLComponents parse(String url, boolean requirePath) throws Throwable {
		int idx = url.indexOf(':');
		if (idx == -1) {
			throw new Exception("URL is missing protocol: " + url);
		}

		String proto = url.substring(0, idx);
		String path = url.substring(idx + 1);
		while (path.startsWith("/")) {
			path = path.substring(1);
		}

		int port = -1;
		idx = path.indexOf('/');
		String host;
		if (idx == -1) {
			if (requirePath) {
				throw new Exception("Invalid URL: " + url);
			}
			host = path;
		}
		else {
			host = path.substring(0, idx);
		}
		// When there is no '/', idx is -1 and the object path is left empty.
		String objectPath = (idx == -1) ? "" : path.substring(idx + 1);

		/* Split the host/port */
		idx = host.indexOf(':');
		if (idx != -1) {
			String nn = host.substring(idx + 1);
			try {
				port = Integer.parseInt(nn);
			} catch (Throwable t) {
				throw new Exception("Invalid URL: " + url + ": " + t.getMessage());
			}

			// A zero or negative port is rejected, because -1 is kept internally to mean that no
			// port was given.
			if (port <= 0) {
				throw new Exception("Invalid URL: " + url + ": invalid port number");
			}
			// The port is taken after the first ':' in the host, so "h:1:2" fails in parseInt
			// rather than being split again.
			host = host.substring(0, idx); // strip off the port
		}

		return new URLComponents(proto, host, port, objectPath);
	}

	/**
	 * Canonicalizes the specified url's path removing redundant `/`, removing
	 * `..` and `.` in the path, and formatting it with linux style `/`
	 * separator characters.
	 * <p>
	 * The canonicalization is only done if a path is found in the URL after the
	 * protocol specifier.
	 * <p>
	 * If the URL does not have a protocol specified it is assumed to refer to
	 * the local file system and the path is canonicalized.
	 */
	public static String canonicalize(String url) throws Throwable {
		// Local paths are canonicalized directly. A "file:" URL is rebuilt as "file:" plus the
		// canonical path, while a URL without a protocol keeps no prefix.
		File f = file(url);
		if (f != null) {
			String proto = protocol(url);
			String path = Path.canonicalize(FileUtil.convertToUnixPath(f), "/", ".", "..");
			if (proto == null) {
				return path;
			}
			return proto + ":" + path;
		}

		URLComponents uc = parse(url, false);
		// Only the object path is canonicalized; the host and port are kept unchanged.
		uc.setPath(Path.canonicalize(FileUtil.convertToUnixPath(uc.path()), "/", ".", ".."));
		return uc.url();
	}

	/**
	 * Appends the specified href to the base input url and throws a
	 * MalformedURLException if it is not formatted correctly or is not a valid
	 * URL.
	 */
	public static URL url(String href, String base) throws Throwable {
		URL url;
		String lchref = href.toLowerCase();
		// The prefixes are compared against the lower-cased href, so "HTTP:/x" also counts as
		// absolute. Other protocols, such as s3, fall through to the relative branch.
		if (lchref.startsWith(PROTO_FILE) || lchref.startsWith(PROTO_HTTP) || lchref.startsWith(PROTO_HTTPS)) {
			url = new URL(href);
		}
		else {
			// href is local...
			url = new URL(base);
			// An href that starts with '/' replaces the whole base path. An href with a ':' in it
			// but no known prefix is used as the file part without being resolved.
			if (!href.startsWith("/")) {
				int idx = href.indexOf(':');
				if (idx == -1) {
					// A relative href is resolved against the parent of the base path; for base
					// "/a/b/c.html" and href "../d", the result is "/a/d".
					String fullpath = Path.combine(Path.components(url.getFile(), "/", true).parent, href, "/");
					href = Path.compress(fullpath, "/", ".", "..");
				}
			}
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), href);
		}

		return url;
	}

	/**
	 * Creates a credentialed URL from the url. If the URL already has
	 * credentials then it is returned as is. If it does not then this method
	 * attempts to add the credentials based on its protocol handler.
	 */
	public static CredentialedURL credentialedURL(CredentialedURL url) throws Throwable {
		if (url.hasCredentials()) {
			return url;
		}

		return credentialedURL(url.path());
	}

	/**
	 * Creates a credentialed URL from the url. If the URL already has
	 * credentials then it is returned as is. If it does not then this method
	 * attempts to add the credentials based on its protocol handler.
	 */
	public static CredentialedURL credentialedURL(String url) throws Throwable {
		if (isFile(url)) {
			return new CredentialedURL(url);
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.credentialedURL(url);
		}
		return new CredentialedURL(url);
	}

	/**
	 * Try and get the content length without downloading the data, returns -1
	 * if it can't be determined.
	 */
	public static long contentLength(String url) throws Throwable {
		return URLUtil.contentLength(new CredentialedURL(url));
	}

	/**
	 * Try and get the content length without downloading the data, returns -1
	 * if it can't be determined.
	 */
	public static long contentLength(CredentialedURL curl) throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f != null) {
			return FileUtil.length(f);
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.length(curl);
		}

		// For URLs with no handler, the length comes from the connection's Content-Length header
		// and is -1 when it is unknown. The connection is always released afterwards.
		URL target = new URL(url);
		URLConnection c = URLUtil.open(target);
		try {
			long length = c.getContentLength();
			return length;
		} finally {
			URLUtil.closeNE(c);
		}
	}

	public static String headerField(String url, String header) throws Throwable {
		return headerField(new CredentialedURL(url), header);
	}

	/**
	 * Fetch a header, returns null if it is not defined or if the header is not
	 * available for the requested url type. Currently only supported for `http`
	 * based URL's, that return a `HttpUrlConnection`.
	 */
	public static String headerField(CredentialedURL curl, String header) throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f != null) {
			return null;
		}

		// Handler-backed protocols do not expose raw headers here, so they always give null.
		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return null;
		}

		URL target = new URL(url);
		URLConnection c = URLUtil.open(target);
		try {
			if (!(c instanceof HttpURLConnection)) {
				return null;
			}

			HttpURLConnection hc = (HttpURLConnection) c;
			// A HEAD request is used so that the headers are fetched without the response body.
			hc.setRequestMethod("HEAD");
			int rc = hc.getResponseCode();
			// Any status outside 2xx gives null instead of an error, and so do all other failures,
			// because of the catch below.
			if ((rc < 200) || (rc >= 300)) {
				return null;
			}
			return hc.getHeaderField(header);
		} catch (Throwable t) {
			return null;
		} finally {
			URLUtil.closeNE(c);
		}
	}

	/**
	 * Returns the underlying content type of the URL, without downloading the
	 * data. The URL must refer to a location or Stream (eg http) that returns
	 * the content type of the data as part of the request.
	 */
	public static String contentType(String url) throws Throwable {
		return URLUtil.contentType(new CredentialedURL(url));
	}

	/**
	 * Returns the underlying content type of the URL, with credentials without
	 * downloading the data. The URL must refer to a location or Stream (eg
	 * http) that returns the content type of the data as part of the request.
	 */
	public static String contentType(CredentialedURL url) throws Throwable {
		// Unlike the other queries, this method skips the local-file check. A local path therefore
		// goes through new URL(), which can throw for a path that has no protocol.
		ProtocolHandler ph = ProtocolConfig.handlerFor(url.path());
		if (ph != null) {
			return ph.type(url);
		}

		URL target = new URL(url.path());
		URLConnection c = URLUtil.open(target);
		try {
			return c.getContentType();
		} finally {
			URLUtil.closeNE(c);
		}
	}

	/**
	 * Returns true if the URL refers to a readable piece of content
	 */
	public static boolean exists(String url) throws Throwable {
		return exists(new CredentialedURL(url));
	}

	/**
	 * Determines if the URL refers to an existing resource
	 */
	public static boolean exists(CredentialedURL url) throws Throwable {
		File f = file(url);
		if (f != null) {
			return f.exists();
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url.path());
		if (ph != null) {
			return ph.exists(url);
		}

		URL target = new URL(url.path());
		URLConnection c = URLUtil.open(target);
		try {
			// connect() is called before the type check, so a non-HTTP URL that fails to connect
			// throws instead of returning false.
			c.connect();
			if (!(c instanceof HttpURLConnection)) {
				return true; /*
							 * If we can create the connection, then that seems to be enough
							 */
			}

			HttpURLConnection hc = (HttpURLConnection) c;
			int status = hc.getResponseCode();
			// Only an exact 200 counts as existing. Redirect and other 2xx statuses give false.
			if (status != 200) {
				return false;
			}
			return true;
		} finally {
			URLUtil.closeNE(c);
		}
	}

	/**
	 * Returns true if we use a standard streaming mechanism to access the
	 * content of this url.
	 */
	public static boolean isStandardProtocol(String url) throws Throwable {
		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph == null) {
			return true;
		}
		return false;
	}

	/**
	 * Opens an (un-credentialed) stream onto the URL. The call uses the default
	 * open/read timeout.
	 */
	public static LongInputStream openStream(String url) throws Throwable {
		return openStream(url, null, null);
	}

	/**
	 * Opens a credentialed stream onto the URL. The call uses the default
	 * open/read timeout.
	 */
	public static LongInputStream openStream(String url, String user, String pass) throws Throwable {
		return openStream(new CredentialedURL(url, user, pass));
	}

	/**
	 * Opens a credentialed stream onto the URL. The call uses the default
	 * open/read timeout.
	 */
	public static LongInputStream openStream(CredentialedURL curl) throws Throwable {
		return openStream(curl, -1 /* priority */);
	}

	/**
	 * Tests whether this stream type has efficient support for input stream
	 * offsets, eg openStream(curl, offset, length). If not then
	 * openStream(curl, offset, length) will fall back to a skip or a read,
	 * otherwise it assumes that the stream supports an efficient seek.
	 */
	public static boolean supportInputOffset(CredentialedURL curl) {
		String url = curl.path();
		if (isFile(url)) {
			return true;
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.supportInputStreamOffset();
		}

		return false;
	}

	/**
	 * Is the URL a directory container or singular content?
	 */
	public static boolean isDirectory(String url) throws Throwable {
		return isDirectory(new CredentialedURL(url));
	}

	/**
	 * Is the URL a directory container or singular content?
	 */
	public static boolean isDirectory(CredentialedURL curl) throws Throwable {
		File f = file(curl);
		if (f != null) {
			return f.isDirectory();
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(curl);
		if (ph != null) {
			return ph.isDirectory(curl);
		}

		String url = curl.path();
		if (url.endsWith("/")) {
			return true;
		}
		return false;
	}

	/**
	 * Opens a credentialed stream onto the URL.
	 * <p>
	 * 
	 * @param priority
	 *            The priority of the request. If left negative than it is set
	 *            to the default priority.
	 */
	public static LongInputStream openStream(CredentialedURL curl, int priority) throws Throwable {
		return openStream(curl, priority, 0L, Long.MAX_VALUE);
	}

	/**
	 * Opens a credentialed stream onto the URL, starting at the given offset.
	 * 
	 */
	public static LongInputStream openStream(CredentialedURL curl, long offset, long length) throws Throwable {
		return openStream(curl, -1 /* priority */, offset, length);
	}

	/**
	 * Opens a credentialed stream onto the URL.
	 * <p>
	 * 
	 * @param priority
	 *            The priority of the request. If left negative than it is set
	 *            to the default priority.
	 */
	public static LongInputStream openStream(CredentialedURL curl, int priority, long offset, long length)
			throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f != null) {
			LongInputStream is = new LongFileInputStream(f);
			// A local file seeks straight to the offset; when the offset is zero the stream starts
			// at the beginning.
			if (offset > 0) {
				is.seek(offset);
			}
			is.setTypeExt(FileUtil.extension(url));
			return is;
		}
		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			// An offset of 0 ignores the length and opens the full stream through the simpler
			// handler call.
			if (offset == 0L) {
				return ph.openInputStream(curl, priority);
			}
			if (ph.supportInputStreamOffset()) {
				return ph.openInputStream(curl, priority, offset, length);
			}
			// For handlers without offset support, the stream is skipped forward to the offset,
			// and the length limit is not applied.
			LongInputStream is = ph.openInputStream(curl, priority);
			StreamUtil.seekToOrSkip(is, offset);
			return is;
		}
		else {
			// The plain URL path ignores the priority and length; the stream is skipped forward to
			// the offset.
			URL target = new URL(url);
			URLConnection c = URLUtil.open(target);
			String type = c.getContentType();

			LongInputStream is = null;
			// getContentLength() returns an int, so a body over 2 GB reports -1 here and is read
			// as an unsized stream.
			int size = c.getContentLength();
			if (size == -1) {
				/*
				 * The content length is not known, so use the connection stream directly if it
				 * is already a LongInputStream, otherwise wrap it as an unsized stream.
				 */
				InputStream cis = c.getInputStream();
				if (cis instanceof LongInputStream) {
					is = (LongInputStream) cis;
				}
				else {
					is = new UnsizedUrlInputStream(cis, target);
				}
			}
			else {
				is = new SizedInputStream(c.getInputStream(), size);
			}
			is.setType(type);
			is.setTypeExt(FileUtil.extension(url));

			if (c instanceof HttpURLConnection) {
				/* We can try and see if there's an ARC checksum header */
				HttpURLConnection hc = (HttpURLConnection) c;
				String cs = hc.getHeaderField(ARC_CHECKUM_HEADER_FIELD);
				if (cs != null) {
					try {
						// The checksum header is parsed as hexadecimal; a malformed value is
						// ignored and leaves the stream without a checksum.
						is.setCheckSum(Long.parseLong(cs, 16));
					} catch (Throwable t) {
						/* Not a big issue : skip */
					}
				}
			}
			if (offset > 0) {
				StreamUtil.seekToOrSkip(is, offset);
			}
			return is;
		}
	}

	/**
	 * This utility returns true if the URL can be written to using a URLUtil
	 * call (eg delete(....), copyTo(....)
	 */
	public static boolean canWriteToOutput(CredentialedURL url) throws Throwable {
		return canWriteToOutput(url.path(), url.user(), url.password());
	}

	/**
	 * This utility returns true if the URL can be written to using a URLUtil
	 * call. This applies to direct upload to S3 (subject to permissions) and
	 * also files set up as remote protocol file handlers. Note that this call
	 * does not test whether there are valid credentials, it just tests whether
	 * the provider endpoint seems to support this operation.
	 */
	public static boolean canWriteToOutput(String url) throws Throwable {
		return canWriteToOutput(url, null, null);
	}

	/**
	 * This utility returns true if the URL supports managed references.
	 * 
	 */
	public static boolean supportsManagedReferences(String url) throws Throwable {
		if (isFile(url)) {
			return true;
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.supportsManagedReferences();
		}
		return false;
	}

	/**
	 * This utility returns true if the URL can be written via a URLUtil call.
	 * This applies to direct upload to S3 (subject to permissions) and also
	 * files set up as remote protocol file handlers. Note that this call does
	 * not test whether there are valid credentials, it just tests whether the
	 * provider endpoint seems to support this operation.
	 */
	public static boolean canWriteToOutput(String url, String user, String pass) throws Throwable {
		if (isFile(url)) {
			return true;
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.supportOutput();
		}
		// URLs with no handler are assumed to be writable. Only openOutputStream and copyTo
		// actually support http and https; anything else throws there.
		return true; // default assumption
	}

	/**
	 * This utility returns true if the URL support delete operations.
	 */
	public static boolean canDelete(String url) throws Throwable {
		if (isFile(url)) {
			return true;
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.supportDelete();
		}

		return false;
	}

	/**
	 * This utility returns true if the URL can open an output stream
	 */
	public static boolean canOpenOutputStream(String url) throws Throwable {
		return URLUtil.canWriteToOutput(url);
	}

	/**
	 * Opens up an OutputStream onto the file or the http stream pointed to by
	 * the url. If the url is an http url then an 'HTTP PUT' command is
	 * performed.
	 */
	public static OutputStream openOutputStream(String url) throws Throwable {
		return openOutputStream(url, false);
	}

	/**
	 * Opens up an OutputStream onto the file or the http stream pointed to by
	 * the url. If the url is an http url then an 'HTTP PUT' command is
	 * performed.
	 */
	public static OutputStream openOutputStream(CredentialedURL curl, boolean createParentDirectories)
			throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f != null) {
			if (createParentDirectories) {
				File p = f.getParentFile();
				if (p != null) {
					FileUtil.makeDirectoryAndParents(p);
				}
			}
			return new LongFileOutputStream(f);
		}

		String proto = URLUtil.protocol(url);
		if (URLUtil.isHTTPorHTTPSProtocol(proto)) {
			URL target = new URL(url);
			// The cast assumes that http and https connections are HttpURLConnection, which
			// isHTTPorHTTPSProtocol has already established.
			HttpURLConnection c = (HttpURLConnection) URLUtil.open(target);
			c.setDoOutput(true);
			c.setRequestMethod("PUT");
			if (curl.hasCredentials()) {
				// Basic authentication sends "user:password" Base64-encoded without line breaks.
				// getBytes() uses the platform's default charset.
				String cred = curl.user() + ":" + curl.password();
				String encoded = Base64.encodeBytes(cred.getBytes(), false);
				c.setRequestProperty("Authorization", "Basic " + encoded);
			}

			OutputStream os = c.getOutputStream();

			/* Some errors like file not found will be detected when the stream is closed */
			return new LongFilterOutputStream(os) {
				@Override
				public void close() throws IOException {
					// The body is complete once the stream is closed, so the response code is
					// read afterwards.
					super.close();
					int rc = c.getResponseCode();
					if (httpIsNotSuccess(rc)) {
						String error = c.getResponseMessage();
						throw new IOException("Failed to write to: " + url + ": " + rc + ": " + error);
					}
				}
			};
		}

		throw new Exception("Output URL not supported: " + url);
	}

	/**
	 * Does a http response code imply any kind of error?
	 */
	public static boolean httpIsNotSuccess(int rc) {
		// Only 2xx counts as success, so 1xx and 3xx are both treated as errors.
		if (rc < 200) {
			return true;
		}
		if (rc >= 300) {
			return true;
		}
		return false;
	}

	/**
	 * Opens up an OutputStream onto the file or the http stream pointed to by
	 * the url. If the url is an http url then an 'HTTP PUT' command is issued
	 * against the URL.
	 */
	public static OutputStream openOutputStream(String url, boolean createParentDirectories) throws Throwable {
		return openOutputStream(new CredentialedURL(url), createParentDirectories);
	}

	/**
	 * Opens up an OutputStream onto the file pointed to by the url {directory +
	 * filename}. Only local file directories are supported.
	 * 
	 * @param directoryUrl
	 *            The URL of the directory to write the file to.
	 * @param filename
	 *            The local name of the file to write to.
	 */
	public static OutputStream openOutputStream(String directoryUrl, String filename) throws Throwable {
		File d = file(directoryUrl);
		if (d != null) {
			File f = new File(d, filename);
			return new LongFileOutputStream(f);
		}

		throw new Exception("Output URL not supported: " + directoryUrl);
	}

	/**
	 * Marks the content of the URL as read-only.
	 * 
	 * @param url
	 *            The url of the content to mark read only
	 * 
	 * @return Returns true if the operation went through
	 */
	public static boolean setReadOnly(String url) throws Throwable {
		return setReadOnly(new CredentialedURL(url));
	}

	/**
	 * Marks the content of the URL as read-only.
	 * 
	 * @param curl
	 *            The url of the content to mark read only
	 * 
	 * @return Returns true if the operation went through
	 */
	public static boolean setReadOnly(CredentialedURL curl) throws Throwable {
		File f = file(curl);
		if (f == null) {
			String url = curl.path();
			ProtocolHandler ph = ProtocolConfig.handlerFor(url);
			if (ph != null) {
				return ph.setReadOnly(curl);
			}

			return false;
		}

		// Local files use File.setReadOnly; a non-file URL with no handler returns false.
		return f.setReadOnly();
	}

	/**
	 * Returns the current status of the URL. This will be one of the following
	 * : <br>
	 * STATUS_ONLINE -- The URL is accessible and online (files exist, remote
	 * URL's are reachable) <br>
	 * STATUS_MISSING -- The URL points to a local file that does not exist.
	 * <br>
	 * STATUS_REACHABLE -- The URL points to a remote URL that is reachable.
	 * <br>
	 * STATUS_UNREACHABLE -- Either a remote or a local file that is do not
	 * exist. <br>
	 * STATUS_UNKNOWN -- Status unknown (likely invalid protocol?).
	 */
	public static int status(String url) throws Throwable {
		return status(new CredentialedURL(url));
	}

	/**
	 * Returns the current status of the URL. This will be one of the following
	 * : <br>
	 * STATUS_ONLINE -- The URL is accessible and online (files exist, remote URL's
	 * are reachable) <br>
	 * STATUS_MISSING -- The URL points to a local file that does not exist.
	 * <br>
	 * STATUS_REACHABLE -- The URL points to a remote URL that is reachable.
	 * <br>
	 * STATUS_UNREACHABLE -- Either a remote or a local file that is do not
	 * exist. <br>
	 * STATUS_UNKNOWN -- Status unknown (likely invalid protocol?).
	 */
	public static int status(CredentialedURL curl) throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f != null) {
			if (FileUtil.exists(f)) {
				return STATUS_ONLINE;
			}
			return STATUS_MISSING;
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			ProtocolHandler.ContentStatus cs = ph.contentStatus(curl);
			if (cs == null) {
				return STATUS_UNKNOWN;
			}
			return mapFromProtocolStatus(cs.status());
		}

		try {
			URL target = new URL(url);
			try {
				URLConnection c = URLUtil.open(target);
				try {
					// The connection is released straight after connect(), and the response code
					// is read afterwards from the same connection object.
					c.connect();
				} finally {
					URLUtil.closeNE(c);
				}
				if (c instanceof HttpURLConnection) {
					HttpURLConnection hc = (HttpURLConnection) c;
					int status = hc.getResponseCode();
					if (status != 200) {
						return STATUS_UNREACHABLE;
					}
				}
				return STATUS_REACHABLE;
			} catch (Throwable t) {
				// The inner catch maps connection failures to STATUS_UNREACHABLE; the outer catch
				// maps a malformed URL to STATUS_UNKNOWN.
				return STATUS_UNREACHABLE;
			}
		} catch (Throwable t) {
			return STATUS_UNKNOWN;
		}
	}

	/** Maps a protocol handler content status code to one of the STATUS_ values. */
	private static int mapFromProtocolStatus(int status) {
		// Handler status codes 1 and 11 both map to STATUS_ONLINE. Any code not listed falls
		// through to STATUS_UNKNOWN.
		switch (status) {
		case 1:
		case 11:
			return STATUS_ONLINE;

		case 2:
			return STATUS_OFFLINE;

		case 8:
			return STATUS_MISSING;

		case 9:
			return STATUS_REACHABLE;

		case 10:
			return STATUS_UNREACHABLE;

		default:
			break;
		}

		return STATUS_UNKNOWN;
	}

	/**
	 * Supported Protocols
	 */
	public static final String[] STANDARD_PROTOCOLS = new String[] { "file", "http", "https" };

	/**
	 * Entries are compared case-insensitively in protocol(), so the set's own ordering does not
	 * affect matching.
	 */
	private static Set<String> _protocols = new TreeSet<String>();

	/** Add a protocol to the set of known protocols */
	public static void addProtocol(String proto) {
		_protocols.add(proto);
	}

	/**
	 * Represents the protocol name for a local file.
	 */
	public static final String PROTO_FILE_NAME = "file";

	/** Prefix of a file URL without any slashes. */
	private static final String PROTO_FILE_NOS = "file:";

	/** Represents the protocol name for a HTTP URL. */
	public static final String PROTO_HTTP_NAME = "http";

	/** Represents the protocol name for a HTTPS URL. */
	public static final String PROTO_HTTPS_NAME = "https";

	/** Does the credentialed URL represent a file on the local file system? */
	public static boolean isFile(CredentialedURL p) throws Throwable {
		return isFile(p.path());
	}

	/** Does the url represent a file on the local file system? */
	public static boolean isFile(String p) {
		if (!StringUtil.hasValue(p)) {
			return false;
		}

		// "file:" is checked first, so a file URL counts as local without needing a protocol
		// lookup. A null or empty string is never treated as a file.
		if (p.startsWith(PROTO_FILE_NOS)) {
			return true;
		}
		if (!hasProtocol(p)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the file path of the URL.
	 * <p>
	 * If the URL is a file url, it strips off the file: protocol, otherwise the
	 * input string is returned as is.
	 * 
	 * @param p
	 *            The path to convert
	 */
	public static String filePath(String p) {
		if (StringUtil.startsWith(p, PROTO_FILE_NOS)) {
			return p.substring(PROTO_FILE_NOS.length());
		}
		return p;
	}

	/** Returns the file or null (if its a remote file). */
	public static File file(CredentialedURL url) {
		return file(url.path());
	}

	public static File file(String url) {
		// Any string with no recognised protocol, such as "C:\data" or "relative/x", is treated as
		// a local path, so a null result always means some non-file protocol was recognised.
		if (url.startsWith(PROTO_FILE_NOS)) {
			return new File(url.substring(PROTO_FILE_NOS.length()));
		}
		if (!hasProtocol(url)) {
			return new File(url);
		}
		return null;
	}

	public static Long lastModificationTime(String url) throws Throwable {
		File f = file(url);
		if (f != null) {
			// This overload returns null on any error reading the file time. The CredentialedURL
			// overload lets that error propagate instead.
			try {
				return Files.getLastModifiedTime(f.toPath()).toMillis();
			} catch (Throwable t) {
				return null;
			}
		}

		return lastModificationTime(new CredentialedURL(url));
	}

	/**
	 * Returns the last modification time of this file/URL or null if it couldn't be determined.
	 */
	public static Long lastModificationTime(CredentialedURL curl) throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f != null) {
			return Files.getLastModifiedTime(f.toPath()).toMillis();
		}

		ProtocolHandler ph = ProtocolConfig.handlerFor(url);
		if (ph != null) {
			return ph.lastModificationTime(curl);
		}

		URL target = new URL(url);
		URLConnection c = URLUtil.open(target);
		try {
			if (!(c instanceof HttpURLConnection)) {
				return null;
			}

			HttpURLConnection hc = (HttpURLConnection) c;
			// A HEAD request is used so the Last-Modified header can be read without downloading
			// the body. A missing header or a failed request gives null.
			hc.setRequestMethod("HEAD");
			int rc = hc.getResponseCode();
			if ((rc < 200) || (rc >= 300)) {
				return null;
			}
			String lastModified = hc.getHeaderField("Last-Modified");
			if (lastModified == null) {
				return null;
			}
			return HttpLastModifiedDate.parseLastModifiedDateToMilliSeconds(lastModified);
		} catch (Throwable t) {
			return null;
		} finally {
			URLUtil.closeNE(c);
		}
	}

	/**
	 * Converts the f to a file url.
	 */
	public static String toURL(File f) {
		return PROTO_FILE_NAME + ":" + FileUtil.convertToUnixPath(f);
	}

	/** Does the URL have a protocol defined? */
	public static boolean hasProtocol(String url) {
		if (protocol(url) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Get the Protocol represented by the input URL.
	 * 
	 * @return The protocol for the input URL, or null if it can't be figured
	 *         out.
	 */
	public static String protocol(String url) {
		int idx = url.indexOf(':');
		if (idx == -1) {
			return null;
		}

		/* The file protocol can be slightly weird */
		if (url.startsWith(PROTO_FILE_NOS)) {
			return PROTO_FILE_NAME; // treat as normal protocol file:path.
		}

		String proto = url.substring(0, idx);
		// Standard protocols match case-sensitively, but registered ones match ignoring case, and
		// in both cases the protocol is returned in the caller's original case.
		for (String p : STANDARD_PROTOCOLS) {
			if (p.equals(proto)) {
				return proto;
			}
		}

		for (String p : _protocols) {
			if (p.equalsIgnoreCase(proto)) {
				return proto;
			}
		}
		/*
		 * Lastly, is it a known external protocol, a plugin attempt to figure out
		 * providers.
		 */
		if (ProtocolConfig.exists(proto)) {
			return proto;
		}

		idx = url.indexOf("://");
		if (idx == -1) {
			return null;
		}

		/* There must be no : or / prior to the protocol */
		for (int i = 0; i < idx; i++) {
			char ch = url.charAt(i);
			if ((ch == ':') || (ch == '/')) {
				return null;
			}
		}
		return proto;
	}

	/** Does the URL start with the substring? * */
	public static boolean startsWith(String url, String prefix) {
		/* Get the Protocol, if it exists */
		String proto = protocol(url);
		String pproto = protocol(prefix);
		if (!protocolsAreEquals(proto, pproto)) {
			return false;
		}

		/* Extract the host, port and path and compare */
		String hap = hostAndPath(url);
		String phap = hostAndPath(prefix);

		/* Remove multiple /'s when they appear */
		while (hap.startsWith("//")) {
			hap = hap.substring(1);
		}
		while (phap.startsWith("//")) {
			phap = phap.substring(1);
		}
		return hap.startsWith(phap);
	}

	/**
	 * Are both protocols the same. This essentially takes into account `null`
	 * values implying the local file system, or the equivalent use `file`.
	 */
	public static boolean protocolsAreEquals(String pa, String pb) {
		if ((pa == null) && (pb == null)) {
			return true;
		}

		// A null protocol means a local path, so it matches another null or "file".
		if ((pa == null) && (pb.equalsIgnoreCase(PROTO_FILE_NAME))) {
			return true;
		}

		if (pa == null) {
			return false;
		}

		// When pa is "file", this returns true whatever pb is, including null or "http".
		if (pa.equalsIgnoreCase(PROTO_FILE_NAME)) {
			return true;
		}

		return pa.equalsIgnoreCase(pb);
	}

	/**
	 * Extracts the `host and path` component of the URL (eg everything other
	 * than the protocol).
	 */
	public static String hostAndPath(String url) {
		String proto = protocol(url);
		if (proto == null) {
			return url;
		}

		int idx = url.indexOf(':');
		String path = url.substring(idx + 1);
		// "proto:" with nothing after it gives null, so callers such as startsWith and path would
		// fail on the result.
		if (path.length() == 0) {
			return null;
		}

		/*
		 * The path could start with protocol://host:port/path so we'll strip off the
		 * initial / so we get host:port/path.
		 */
		while (path.startsWith("/")) {
			path = path.substring(1);
		}

		return path;
	}

	/**
	 * Extracts the `path` portion of the URL. This does not include the
	 * `protocol` or `host`.
	 */
	public static String path(String url) {
		if (url == null) {
			return null;
		}

		if (isFile(url)) {
			if (url.startsWith(PROTO_FILE)) {
				String path = url.substring(PROTO_FILE.length() - 1);
				/*
				 * If only one / has been removed, we have two which implies that the input
				 * 'url' was in the format file://xxxx which is a windows file path form. So we
				 * need to remove the extra /.
				 */
				while (path.startsWith("//")) {
					path = path.substring(1);
				}

				return path;
			}
			return url; // a URL without the file: protocol is just the path.
		}

		String proto = protocol(url);
		if (proto == null) {
			return url; // No protocol implies the entire string is the path.
		}

		String hap = hostAndPath(url);
		int idx = hap.indexOf('/');
		if (idx == -1) {
			return "/"; // root of a host.
		}
		return hap.substring(idx);
	}

	/** Generate a local file URL from the specified local File * */
	public static String urlFor(File file) {
		if (file == null) {
			return null;
		}

		return PROTO_FILE_NAME + ":" + FileUtil.convertToUnixPath(file);
	}

	/** Deletes a URL. */
	public static boolean delete(String url) throws Throwable {
		return delete(url, null, null);
	}

	/** Deletes a credentialed URL. */
	private static boolean delete(String url, String user, String pass) throws Throwable {
		return delete(new CredentialedURL(url, user, pass));
	}

	/** Deletes a credentialed URL. */
	public static boolean delete(CredentialedURL curl) throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f == null) {
			ProtocolHandler ph = ProtocolConfig.handlerFor(url);
			if (ph == null) {
				return false;
			}
			return ph.delete(curl);
		}
		return FileUtil.delete(f);
	}

	/**
	 * Closes a given URLConnection.
	 * <p>
	 * Note that if the connection is for an HTTP based stream, it is likely the
	 * HttpUrlConnection implementation will reuse the connection if it can.
	 */
	public static void close(URLConnection c) throws IOException {
		// getInputStream() can itself throw for HTTP error statuses. closeNE relies on that
		// exception being swallowed.
		InputStream is = c.getInputStream();
		if (is != null) {
			is.close();
		}
	}

	/** Open a url with the default readTimeout */
	public static URLConnection open(URL url) throws IOException {
		return open(url, readTimeout());
	}

	/** Opens a UrlConnection onto the input url */
	public static URLConnection open(URL url, int readTimeout) throws IOException {
		URLConnection uc = url.openConnection();
		// A timeout of zero or less leaves the connection's own default read timeout in place,
		// rather than forcing an infinite one.
		if (readTimeout > 0) {
			uc.setReadTimeout(readTimeout);
		}

		if (uc instanceof HttpsURLConnection) {
			HttpsURLConnection hc = (HttpsURLConnection) uc;
			configureHttpsConnection(hc);
		}

		// User-Agent is set only when a non-empty agent has been configured.
		if (StringUtil.hasValue(userAgent())) {
			uc.setRequestProperty("User-Agent", userAgent());
		}
		return uc;
	}

	/**
	 * Closes the input url connection causing any resources underlining the stream to
	 * be freed.
	 * <p>
	 * Any exception is ignored.
	 */
	public static void closeNE(URLConnection c) {
		try {
			close(c);
		} catch (Throwable t) {
			/* Do nothing */
		}
	}

	/**
	 * Copy the contents of the stream is to the file or the http stream pointed
	 * to by the url.
	 */
	public static String copyTo(LongInputStream is, String url) throws Throwable {
		return copyTo(is, url, null, null);
	}

	/**
	 * Copy the contents of the stream is to the file or the http stream pointed
	 * to by the url.
	 * <p>
	 * Note that an HTTP 'PUT' command is used so this requires http support for
	 * this command.
	 */
	public static String copyTo(LongInputStream is, String url, String user, String pass) throws Throwable {
		return copyTo(is, new CredentialedURL(url, user, pass));
	}

	/** Configures the https url, using the configured verifier and socket factory when set.
	*  
	*/
	private static void configureHttpsConnection(HttpsURLConnection hc) {
		// The verifier and socket factory are set only when configured; otherwise the JDK defaults
		// apply.
		if (_hnv != null) {
			hc.setHostnameVerifier(_hnv);
		}
		if (_ssf != null) {
			hc.setSSLSocketFactory(_ssf);
		}
	}

	/**
	 * Copy the contents of the stream is to the file or the http stream pointed
	 * to by the url.
	 * <p>
	 * Note that an HTTP 'PUT' command is used so this requires http support for
	 * this command.
	 */
	public static String copyTo(LongInputStream is, CredentialedURL curl) throws Throwable {
		return copyTo(is, curl, null);
	}

	/**
	 * Copies the data from an input stream to the specified output URL. This is
	 * useful for copying the data to a remote service (eg S3).
	 */
	public static String copyTo(LongInputStream is, CredentialedURL curl, Long expectedLength) throws Throwable {
		String url = curl.path();
		File f = file(url);
		if (f == null) {
			ProtocolHandler ph = ProtocolConfig.handlerFor(url);
			if (ph != null) {
				// Handler-backed copies ignore expectedLength.
				return ph.copyTo(is, curl);
			}

			String proto = URLUtil.protocol(url);
			if (URLUtil.isHTTPorHTTPSProtocol(proto)) {
				URL target = new URL(url);
				HttpURLConnection c = (HttpURLConnection) URLUtil.open(target);
				c.setDoOutput(true);
				c.setRequestMethod("PUT");
				if (curl.hasCredentials()) {
					String cred = curl.user() + ":" + curl.password();
					String encoded = Base64.encodeBytes(cred.getBytes(), false);
					c.setRequestProperty("Authorization", "Basic " + encoded);
				}

				OutputStream os = c.getOutputStream();
				try {
					long total = StreamCopy.copy(is, os);
					if ((expectedLength != null) && (total != expectedLength.longValue())) {
						throw new Exception(
								"Incorrect number of bytes copied. Expected " + expectedLength + ", found " + total);
					}
				} finally {
					// The output stream is closed before the response code is read, because the
					// PUT body must be complete before the server's reply can arrive.
					os.close();
				}
				int rc = c.getResponseCode();
				if (httpIsNotSuccess(rc)) {
					String error = c.getResponseMessage();
					throw new Exception("Failed to write to: " + url + ": " + rc + ": " + error);
				}

				return url;
			}
			throw new NotSupportedException("Cannot write output to URL: " + url);
		}

		FileOutputStream fout = new FileOutputStream(f);
		try {
			long total = StreamCopy.copy(is, fout);
			// If the byte count does not match, the local file has already been written, and it is
			// left partially in place when the error is thrown.
			if ((expectedLength != null) && (total != expectedLength.longValue())) {
				throw new Exception("Incorrect number of bytes copied. Expected " + expectedLength + ", found " + total);
			}
		} finally {
			fout.close();
		}
		return url;
	}

	private static boolean isHTTPorHTTPSProtocol(String proto) {
		if (StringUtil.equalsIgnoreCase(proto, PROTO_HTTP_NAME)) {
			return true;
		}
		if (StringUtil.equalsIgnoreCase(proto, PROTO_HTTPS_NAME)) {
			return true;
		}
		return false;
	}

	private static boolean isHTTPSProtocol(String proto) {
		if (StringUtil.equalsIgnoreCase(proto, PROTO_HTTPS_NAME)) {
			return true;
		}
		return false;
	}

	/**
	 * Maps an internal URL to a public format. If the publicURL does not have
	 * an entry, then the provided internalURL is unchanged.
	 * <p>
	 * Note if this is called with a publicURL and internalURL that are both
	 * already public, the internalURL will be unchanged.
	 * 
	 */
	public static String mapInternalToPublicURL(CredentialedURL publicURL, String internalURL) throws Throwable {
		ProtocolHandler ph = ProtocolConfig.handlerFor(publicURL.path());
		if (ph == null) {
			return internalURL;
		}

		return ph.mapInternalToPublicURL(publicURL, internalURL);
	}

	/*
	 * Configurations for the connection libraries.
	 */
	private static HostnameVerifier _hnv;
	private static SSLSocketFactory _ssf;
	private static String _userAgent;

	public static HostnameVerifier hostNameVerifier() {
		return _hnv;
	}

	public static void setHostNameVerifier(HostnameVerifier hnv) {
		_hnv = hnv;
	}

	public static SSLSocketFactory sslSocketFactory() {
		return _ssf;
	}

	public static void setSSLSocketFactory(SSLSocketFactory ssf) {
		_ssf = ssf;
	}

	public static String userAgent() {
		return _userAgent;
	}

	public static void setUserAgent(String agent) {
		_userAgent = agent;
	}

}
