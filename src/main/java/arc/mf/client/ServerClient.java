/*
 * Implements the client side of a request/reply service protocol. A Connection turns a service
 * name and its XML arguments into a request payload and sends it as the first packet of a message,
 * followed by one packet per Input. It waits for the reply, parses the first reply packet as XML,
 * maps server error types to typed exceptions, and passes the remaining packets to an Output. Most
 * services need a session from a logon, or a security context, before they can run. Every Input is
 * closed once a request has been sent. Static state is shared by every client and connection: a
 * session cache keyed by credentials, a registry of URL protocol handlers, the request sequence
 * counter, and default timeouts and limits.
 */
package arc.mf.client;

import arc.archive.ArchiveExtractor;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveRegistry;
import arc.clock.SystemClock;
import arc.exception.AbortedException;
import arc.exception.RemoteException;
import arc.exception.ThrowableUtil;
import arc.exception.TransientIOFailure;
import arc.identity.LoginIdentity;
import arc.io.CloseListener;
import arc.message.GeneratedPacket;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.message.Packet;
import arc.message.PacketGenerator;
import arc.mf.client.archive.Archive;
import arc.mime.NamedMimeType;
import arc.resource.ResourceLocator;
import arc.resource.ResourcePacket;
import arc.streams.LongByteInputStream;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.NonCloseOutputStream;
import arc.streams.NullInputStream;
import arc.streams.NullOutputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.SizedInputStream;
import arc.streams.StreamCopy;
import arc.streams.StringInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.AbortableOperationHandler;
import arc.utils.CollectionUtil;
import arc.utils.DataSize;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;
import arc.utils.StringUtil;
import arc.utils.ThreadAbortContext;
import arc.utils.URLUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public abstract class ServerClient {

	public static final int MAJOR_VERSION = 3;
	public static final int MINOR_VERSION = 40;

	/*
	 * RCP's
	 */
	public static final String SERVICE_LOGON = "system.logon";
	public static final String SERVICE_LOGOFF = "system.logoff";
	public static final String SERVICE_SERVICES = "system.service.describe";
	public static final String SERVICE_TYPE_ID = "system.type.id";
	public static final String SERVICE_PING = "server.ping";
	public static final String SERVICE_EXECUTE = "service.execute";
	public static final String SERVICE_PASSWORD_CHECK = "authentication.domain.password.check";
	public static final String SERVICE_PASSWORD_EXPIRED_SET = "authentication.user.password.expired.set";
	public static final String SERVICE_PROVIDER_LIST = "authentication.domain.provider.list";
	public static final String SERVICE_LOGIN_METHOD_DESCRIBE = "authentication.login.method.describe";
	public static final String SERVICE_DOMAIN_LOGIN_METHOD_DESCRIBE = "authentication.domain.login.method.describe";

	/*
	 * mime types
	 */
	public static final String MIME_XML = "text/xml";
	public static final String MIME_GZIP = "application/x-gzip";

	// File protocol
	public static final String PROTO_FILE = "file";

	/**
	 * Defaults copied into each new Connection's fields when it is constructed. They are the
	 * timeout passed to receive(), the time limit in milliseconds for draining unwanted data, the
	 * size cap above which data is not drained (100 × 2^30 bytes), the total number of send
	 * attempts per request, and the pause in milliseconds between attempts.
	 */
	public static final int DEFAULT_RECV_TIMEOUT = 0;
	public static final long DEFAULT_DISCARD_TIMEOUT = 1000;
	public static final long DEFAULT_DISCARD_MAX_SIZE = 100 * 1073741824l;
	/**
	 * This is a count of attempts, not of extra retries: sendRequest counts down from it, so the
	 * value 2 allows one resend after an ExRetry.
	 */
	public static final int DEFAULT_NB_RETRIES = 2;
	public static final long DEFAULT_RETRY_WAIT_TIME = 0;

	/**
	 * Services that executeMultiInput and executeWithProtocol allow when the connection has
	 * neither a session nor a security context. SERVICE_EXECUTE is on the list because
	 * executePreSendInputs wraps the real service inside it.
	 */
	static private List<String> NO_SESSION_SERVICES = ListUtil
			.list(new String[] { SERVICE_LOGON, SERVICE_PASSWORD_CHECK,
					SERVICE_PASSWORD_EXPIRED_SET, SERVICE_PROVIDER_LIST,
					SERVICE_EXECUTE, SERVICE_LOGIN_METHOD_DESCRIBE,
					SERVICE_DOMAIN_LOGIN_METHOD_DESCRIBE });

	/**
	 * When true, executeNoPreSend calls the checkExecutePreconditions hook with the input and
	 * output counts before it sends anything.
	 */
	static private boolean _checkPreconditions = false;
	/**
	 * Session cache shared by every ServerClient. Keys are "domain:user", or
	 * "domain:user:destination" when the connection supplies a destination ID, and values are
	 * session ids. A null map means session pooling is off; the map starts non-null, so pooling is
	 * on by default.
	 */
	static private Map<String, String> _sids = new HashMap<String, String>();
	/**
	 * When set, doConnect writes this signature into every logon request.
	 */
	static private ApplicationSignature _sig = null;

	/**
	 * Maps a URL prefix, meaning the text before the first ':', to the handler that
	 * createInputFromURL and createOutputFromURL use for that prefix. Lookups are case-sensitive.
	 */
	static private Map<String, ProtocolHandler> _protoHandlers = new HashMap<String, ProtocolHandler>();

	static private ThreadLocal<List<String>> PROTOCOLS = new ThreadLocal<List<String>>();

	/**
	 * Registered listeners are given the full request XML just before it is sent, and the text of
	 * the reply XML after processReply parses it.
	 */
	public interface Listener {
		public void send(String msg);

		public void recv(String msg);
	}

	/**
	 * Raised for transport failures: no reply after every attempt, an empty reply message, or a
	 * receive timeout after which the server no longer answers a ping.
	 */
	public static class ExIO extends TransientIOFailure {

		private static final long serialVersionUID = -5671117596085102857L;

		public ExIO() {
			super("Communication error with server");
		}

		public ExIO(String reason) {
			super("Communication error with server: " + reason);
		}

		public ExIO(String reason, Throwable t) {
			super("Communication error with server: " + reason, t);
		}

		public ExIO(Throwable t) {
			super("Communication error with server", t);
		}

	}
	
	/**
	 * Thrown from the transport to say that the request may be sent again. sendRequest catches it,
	 * rewinds the inputs and retries while attempts remain.
	 */
	public static class ExRetry extends Exception {

		private static final long serialVersionUID = -638782145128577467L;

		public ExRetry(Throwable t) {
			super(t);
		}
	}
	
    public static class ExAborted extends AbortedException
    {
		private static final long serialVersionUID = 6526583151602976985L;

        /**
         * Server-side exception type that executeNoPreSend compares, ignoring case, with
         * ExServer.type() to raise ExAborted instead.
         */
        public static final String SERVER_EXCEPTION = "arc.utils.Task$ExAborted";
        
        public ExAborted() {
			super("Request aborted");
		}

		public ExAborted(String msg) {
			super(msg);
		}
    }

	// Thrown at end of receive timeout
	public static class ExReceiveTimeout extends Throwable {

		private static final long serialVersionUID = 9068178518389873077L;

		public ExReceiveTimeout() {
			super("Receive timeout");
		}
	}

	/*
	 * Input data sent with a service request.
	 */
	public static class Input {
		/**
		 * _in is cleared first so that setInputStream has no earlier stream to close. The count
		 * still unread at this point is stored as _total, which is the baseline hasBeenRead
		 * compares against.
		 */
		public Input(String type, LongInputStream in, String source)
				throws Throwable {
			_in = null;
			setInputStream(type, in, source);
		}

		public void setType(String type) {
			_type = type;
		}

		
		public String type() {
			return _type;
		}

		
		/**
		 * Takes the text after the last '.' of the source, so a source of "/data/scan.tar.gz"
		 * gives "gz". It falls back to the stream's own typeExt when there is no source, the
		 * source has no dot, or the source ends with a dot.
		 */
		public String typeExt()
		{
			if (_source==null) 
			{
				return stream().typeExt();
			}
			
			int idx = _source.lastIndexOf('.');
			
			if (idx==-1) 
			{
				return stream().typeExt();
			}
			
			String ext = _source.substring(idx+1);
			
			if (ext.length()==0)
			{
				return stream().typeExt();
			}
			
			return ext;
		}
		
		
		/*
		 * Note: will return zero if the stream has been closed.
		 */
		
		public long length() {
			if (_in == null) {
				/*
				 * If this happens, it is because the Input was closed. The Input
				 * object should *only* be referenced from within a execute call.
				 * If they need to be re-used then create a new Input.
				 */
				return 0;
			}
			return _in.length();
		}

		
		public LongInputStream stream() {
			return _in;
		}

		
		public String source() {
			return _source;
		}

		public void setSource(String source) {
			_source = source;
		}

		/**
		 * Closes any stream already held before replacing it, so a subclass reset can swap in a
		 * fresh stream without leaking the old one. _total is re-based to the new stream's
		 * remaining count, or 0 when there is no stream.
		 */
		protected void setInputStream(String type, LongInputStream in,
				String source) throws Throwable {
			if (_in != null) {
				_in.close();
			}
			_type = type;
			_source = source;
			_in = in;
			if (in != null) {
				_total = in.remaining();
			} else {
				_total = 0;
			}
		}

		public long offset() {
			return _offset;
		}

		public void setOffset(long offset) {
			_offset = offset;
		}

		public String store() {
			return _store;
		}

		public void setStore(String store) {
			_store = store;
		}

		public boolean haveCheckSum() {
			if (_in == null) {
				return false;
			}
			return _in.hasCheckSum();
		}

		public Long checkSum() {
			if (_in == null) {
				return null;
			}
			try {
				return _in.checkSum();
			} catch (Throwable t) {
				ThrowableUtil.rethrowAsUnchecked(t);
				return null;
			}
		}

		/**
		 * Delegates to the stream, so it needs an Input that has not been closed yet.
		 */
		public void setCheckSum(long csum) {
			_in.setCheckSum(csum);
		}

		/**
		 * Clearing _in makes length() return 0 and stream() return null afterwards.
		 * createMessagePayload rejects such an Input, so an Input cannot be sent again once a
		 * request has closed it.
		 */
		public void close() throws IOException {
			if (_in != null) {
				_in.close();
				_in = null;
			}
		}

		/**
		 * Attempt to reset the stream position back to the start. Will only
		 * work if the stream is still open and the stream can be seeked.
		 * 
		 * Otherwise, one will have to create another Input to resend.
		 * 
		 * @return True if successfully reset.
		 */
		public boolean reset() throws Throwable {
			if (_in == null) {
				// No data to reset. Not an error.
				return false;
			}

			// Succeeds only when the stream can seek and the seek lands at offset 0. sendRequest
			// calls this before a resend and then asks hasBeenRead whether the rewind really
			// happened.
			if (_in.canSeek() && _in.seek(0) == 0) {
				return true;
			}

			return false;
		}

		/**
		 * Compares the bytes still unread with the count recorded when the stream was set. For
		 * example, a 500-byte stream with 200 bytes left reports true; after a successful seek
		 * back to 0 it reports false again. A closed Input reports false.
		 */
		public boolean hasBeenRead() {
			if (_in == null) {
				return false;
			}
			if (_in.remaining() != _total) {
				return true;
			}
			return false;
		}

		private String _type;
		private String _source;
		private LongInputStream _in = null;
		private String _store = null;
		private long _offset = 0;
		/**
		 * Remaining byte count captured in setInputStream; used only by hasBeenRead.
		 */
		private long _total;

	}

	/**
	 * Input read from a URL. Its source is the URL's external form with backslashes turned into
	 * '/', and reset opens a new stream from the URL every time it is called.
	 */
	public static class UrlInput extends Input {
		/**
		 * The superclass gets no stream because the URL must be parsed first. The stream is then
		 * opened by reset().
		 */
		UrlInput(String path) throws Throwable {
			super(null, null, path);
			_url = new URL(path);
			reset();
		}

		UrlInput(URL url) throws Throwable {
			super(null, null, url.toExternalForm());
			_url = url;
			reset();
		}

		/**
		 * The content type is looked up only while none is set, using a connection that is closed
		 * right after. Parameters after ';' are dropped, so "text/plain; charset=UTF-8" becomes
		 * "text/plain". Because setInputStream stores the type, later resets reuse it and do not
		 * open an extra connection.
		 */
		public boolean reset() throws Throwable {
			String type = type();
			if (type == null) {
				URLConnection c = URLUtil.open(_url);
				try {
					type = c.getContentType();
				} finally {
					URLUtil.closeNE(c);
				}
			}
			if (type != null) {
				int idx = type.indexOf(';');
				if (idx != -1) {
					type = type.substring(0, idx);
				}
			}
			LongInputStream is = URLUtil.openStream(_url.toExternalForm());
			long length = is.remaining();
			// A negative remaining count means the length is unknown, so the stream is wrapped as
			// unsized. Otherwise it is wrapped as sized and bounded to that many bytes.
			if (length < 0) {
				setInputStream(type, new UnsizedInputStream(is), source(_url));
			} else {
				setInputStream(type, new SizedInputStream(is, length),
						source(_url));
			}
			return true;
		}

		private static String source(URL url) {
			String path = url.toString();
			path = path.replace('\\', '/');
			return path;
		}

		private URL _url;
	}

	public static class StringInput extends Input {
		public StringInput(String type, String data) throws Throwable {
			super(type, new StringInputStream(data), null);
		}
	}
	
	/**
	 * Create an input that is all zeros and provides a size. For some upload
	 * services, it may simplify things to send an input of zeros, rather than a
	 * zero-length input.
	 * 
	 */
	public static class NullInput extends Input {
		/**
		 * Zero-filled input of the given byte count, with no type and no source. createNullInput
		 * builds one from a "null:" URL.
		 */
		public NullInput(long size) throws Throwable {
			super(null, new NullInputStream(size), null);
		}
	}

	/**
	 * Input read from a local file. Its source is the file's absolute path, so typeExt returns the
	 * file's extension.
	 */
	public static class FileInput extends Input {
		public FileInput(File file) throws Throwable {
			super(autoMimeType(file), new LongFileInputStream(file), file
					.getAbsolutePath());
			_file = file;
		}

		public FileInput(File file, String type) throws Throwable {
			super(type, new LongFileInputStream(file), file.getAbsolutePath());
			_file = file;
		}

		public FileInput(String path) throws Throwable {
			this(new File(path));
		}

		/**
		 * Returns null, leaving the Input untyped, when automatic typing is switched off globally;
		 * it is on by default.
		 */
		private static String autoMimeType(File file) throws Throwable {
			if (!autoTypeFiles()) {
				return null;
			}
			return mimeType(file);
		}

		/**
		 * Relies on the content type that the platform's file URL connection guesses from the file
		 * name. For an unrecognised name that type can be null.
		 */
		public static String mimeType(File file) throws Throwable {
			/*
			 * Use URL as a heuristic for guessing the mime-type of the file.
			 */
			URL url = file.toURI().toURL();
			URLConnection c = url.openConnection();
			try {
				return c.getContentType();
			} finally {
				URLUtil.closeNE(c);
			}
		}

		
		/**
		 * Opens a new stream on the file on every call and keeps the current type. setInputStream
		 * closes the old stream; if it fails, the new stream is closed before the error is
		 * rethrown. Returns true unless an error is thrown, so retries of a file input can rewind.
		 */
		public boolean reset() throws Throwable {
			@SuppressWarnings("resource")
			LongInputStream is = new LongFileInputStream(_file);
			try {
				super.setInputStream(type(), is, _file.getAbsolutePath());
			} catch (Throwable t) {
				is.close();
				throw t;
			}
			return true;
		}

		private File _file;
	}

	/**
	 * Wraps the region data[off, off + length) of the array; no data is copied here.
	 */
	public static class ByteArrayInput extends Input {
		public ByteArrayInput(byte[] data, int off, int length)
				throws Throwable {
			super(null, new LongByteInputStream(data, off, length), null);
		}

		public ByteArrayInput(String type, byte[] data, int off, int length,
				String source) throws Throwable {
			super(type, new LongByteInputStream(data, off, length), source);
		}
	}

	/**
	 * In some cases it may be necessary to send an input stream that is
	 * generated at the time that 'execute' is invoked. In this case, the length
	 * has to be explicitly stated.
	 * 
	 */
	public static abstract class GeneratedInput extends Input {

		public GeneratedInput(String type, String source, long length)
				throws Throwable {
			this(type, null, source, length, null);
		}

		public GeneratedInput(String type, String ext, String source,
				long length) throws Throwable {
			this(type, ext, source, length, null);
		}

		/**
		 * Holds no stream, so stream() is null and hasBeenRead is false; the length and extension
		 * are whatever the caller declares. createMessagePayload skips its closed-stream check for
		 * this class, and sendRequest sends it as a packet whose bytes come from copyTo while the
		 * message is being written.
		 */
		public GeneratedInput(String type, String ext, String source,
				long length, String store) throws Throwable {
			super(type, null, source);
			_ext = ext;
			_length = length;
			setStore(store);
		}

		/**
		 * Called by InputPacketGenerator during send, with the message's output stream wrapped in
		 * a NonCloseOutputStream and an abort check.
		 */
		protected abstract void copyTo(OutputStream os,
				StreamCopy.AbortCheck ac) throws Throwable;

		/**
		 * The declared length overrides the stream length, and it is what createMessagePayload
		 * reports as the attachment size.
		 */
		public long length() {
			return _length;
		}

		public String typeExt() {
			return _ext;
		}

		private String _ext;
		private long _length;
	}

	/**
	 * Accepts exactly one output and reads it into NullOutputStream, so the data is consumed and
	 * thrown away; stream() gives nothing back.
	 */
	public static class NullOutput implements Output {
		
		public int min() {
			return 1;
		}
		
		
		public int max() {
			return 1;
		}
		
		
		public void setNbOutputs(int nb) {
			; // Ignored
		}
		
		
		/**
		 * The packet is still read to its end, which keeps the reply message positioned for
		 * whatever follows it.
		 */
		public void copy(LongInputStream in, String type) throws Throwable {
			StreamCopy.copy(in, NullOutputStream.INSTANCE);
		}
		
		
		public LongInputStream stream() throws Throwable {
			return null;
		}
		
		
		public void close() throws Throwable {
		}
	}

	/**
	 * Keeps exactly one output in memory together with the type that came with it.
	 */
	public static class InMemoryOutput implements Output {
		
		public byte[] data() {
			return _data;
		}

		
		public String type() {
			return _type;
		}

		
		public int min() {
			return 1;
		}
		
		
		public int max() {
			return 1;
		}
		
		
		public void setNbOutputs(int nb) {
			; // Ignored
		}
		
		
		/**
		 * The buffer's starting capacity is the stream's declared length.
		 */
		public void copy(LongInputStream in, String type) throws Throwable {
			ByteArrayOutputStream os = new ByteArrayOutputStream((int) in.length());
			StreamCopy.copy(in, os);
			_data = os.toByteArray();
			_type = type;
		}
		
		
		/**
		 * Returns null before any copy; afterwards each call builds a new sized stream over the
		 * same bytes with the recorded type.
		 */
		public LongInputStream stream() throws Throwable {
			if (_data==null)
			{
				return null;
			}
			LongInputStream is = new SizedInputStream(new ByteArrayInputStream(_data), _data.length);
			is.setType(_type);
			return is;
		}
		
		
		public void close() throws Throwable {
		}
		
		private byte[] _data;
		private String _type;
	}
	
	/**
	 * Writes a single service output to a file. By default exactly one output is required, and
	 * setMinNbOutputs(0) makes it optional.
	 */
	public static class FileOutput implements Output {
		public FileOutput(File file) throws Throwable {
			this(file, true);
		}

		/**
		 * With checkIfAccessible set, the path must not be a directory and its parent directory,
		 * if any, must exist.
		 */
		public FileOutput(File file, boolean checkIfAccessible) throws Throwable {
			if (checkIfAccessible) {
				checkFileIsAccessible(file);
			}
			_file = file;
			_fin = null;
			_minOut = 1;
		}

		/**
		 * A plain name with no parent directory, such as "out.bin", passes the parent check
		 * because getParentFile returns null for it.
		 */
		public static void checkFileIsAccessible(File f) throws Throwable {
			if (f.isDirectory()) {
				throw new Exception(
						"Expected output file, but given a directory: "
								+ f.getAbsolutePath());
			}
			File pf = f.getParentFile();
			if (pf != null && !pf.exists()) {
				throw new Exception(
						"The parent directory not accessible for the file: "
								+ f.getAbsolutePath());
			}
		}

		@Override
		public void copy(LongInputStream in, String type) throws Throwable {
			// Opening the file truncates any existing content, so earlier data is replaced.
			FileOutputStream out = new FileOutputStream(_file);
			try {
				StreamCopy.copy(in, out);
			} finally {
				out.close();
			}
		}
		
		
		public int max() {
			return 1;
		}

		
		public int min() {
			return _minOut;
		}

		/**
		 * Values above 1 are rejected. With 0, a service that returns nothing still succeeds, and
		 * copy is never called.
		 */
		public void setMinNbOutputs(int min) {
			if (min > 1) {
				throw new IllegalArgumentException(
						"Min can only be zero or one");
			}
			_minOut = min;
		}
		
		
		/**
		 * Records how many outputs the service actually returned, for example 0 when the minimum
		 * is 0 and nothing came back.
		 */
		public void setNbOutputs(int nb) {
			_nbOut = nb;
		}

		public int numberOfOutputs() {
			return _nbOut;
		}

		
		/**
		 * Reads back the written file. Each call closes the stream opened by the previous call,
		 * and the size comes from the file's current length.
		 */
		public LongInputStream stream() throws Throwable {
			if (_fin != null) {
				_fin.close();
			}
			_fin = new FileInputStream(_file);
			return new SizedInputStream(_fin, _file.length());
		}

		
		public void close() throws Throwable {
			if (_fin != null) {
				_fin.close();
			}
		}

		private int _minOut;
		private int _nbOut;
		private File _file;
		private FileInputStream _fin;
	}

	/**
	 * Extracts an archive output into a directory instead of saving the raw bytes.
	 */
	public static class DecompressFileOutput implements Output {

		/**
		 * Checks that the target is a directory, then registers every archive type so that any
		 * supported archive format can be extracted.
		 */
		public DecompressFileOutput(File dir, boolean overwrite,
				boolean readOnly) throws Throwable {
			_dir = dir;
			_overwrite = overwrite;
			_readOnly = readOnly;
			checkDirIsAccessible(dir);

			/*
			 * Make sure all archive types are supported.
			 */
			Archive.declareSupportForAllTypes();

		}

		public static void checkDirIsAccessible(File f) throws Throwable {

			if (!f.isDirectory()) {
				throw new Exception(
						"Expected output directory, not given a directory: "
								+ f.getAbsolutePath());
			}
		}

		
		public void close() throws Throwable {
		}

		@SuppressWarnings("resource")
		@Override
		public void copy(LongInputStream in, String type) throws Throwable {
			ArchiveInput ai = ArchiveRegistry.createInput(
					new NonCloseInputStream(in), new NamedMimeType(type));
			try {
				ArchiveExtractor.extract(ai, _dir, true, _overwrite, _readOnly,
						null);
			} finally {
				try {
					// Reads whatever the extractor left unread so that the rest of the reply
					// message can still be consumed. Errors while draining are ignored so that any
					// extraction error is the one reported. The archive input is closed last.
					ArchiveInput.discardToEndOfStream(in);
				} catch (Throwable t) {
				} finally {
					ai.close();
				}
			}
		}

		
		public int max() {
			return 1;
		}

		
		public int min() {
			return 1;
		}

		
		public void setNbOutputs(int nb) {
		}

		
		public LongInputStream stream() throws Throwable {
			return null;
		}

		private File _dir;
		private boolean _readOnly;
		private boolean _overwrite;
	}

	/**
	 * Sends each returned output to the next stream added, in the order they were added. min and
	 * max both equal the number of streams, so the service must return exactly that many outputs.
	 */
	public static class StreamsOutput implements Output {

		public int min() {
			return _outs.size();
		}

		
		public int max() {
			return _outs.size();
		}

		
		public void setNbOutputs(int nb) {
		}

		public void add(OutputStream out) {
			_outs.add(out);
		}

		@SuppressWarnings("resource")
		@Override
		public void copy(LongInputStream in, String type) throws Throwable {
			// _idx starts at -1, so the first copy writes to stream 0 and the second to stream 1.
			// Each stream is flushed and closed as soon as its copy finishes.
			if (_idx < max()) {
				_idx++;
			}
			OutputStream out = _outs.get(_idx);
			StreamCopy.copy(in, out);
			out.flush();
			out.close();
		}

		
		public LongInputStream stream() throws Throwable {
			throw new Exception("Not implemented");
		}

		/**
		 * Returns null when idx is at or beyond the number of streams.
		 */
		public OutputStream output(int idx) throws Throwable {

			if (idx <= max() - 1) {
				return _outs.get(idx);
			}
			return null;
		}

		
		/**
		 * Closes every stream, including those that copy has already closed.
		 */
		public void close() throws Throwable {
			for (int i = 0; i < _outs.size(); i++) {
				OutputStream out = _outs.get(i);
				out.close();
			}
		}

		private List<OutputStream> _outs = new ArrayList<OutputStream>();
		private int _idx = -1;
	}

	/**
	 * Composite Output built up by IO.addOutput. Each copy is forwarded to the next child in the
	 * order the children were added, so the service must return exactly as many outputs as there
	 * are children.
	 */
	public static class MultiOutput implements Output {

		// No close listener.

		
		public int min() {
			return _outs.size();
		}

		
		public int max() {
			return _outs.size();
		}

		
		public void setNbOutputs(int nb) {
		}

		public void add(Output out) {
			_outs.add(out);
		}

		public List<Output> outputs() {
			return _outs;
		}

		
		public void copy(LongInputStream in, String type) throws Throwable {
			// Starts at index 0, because _idx begins at -1, and moves forward one child per call.
			if (_idx < max()) {
				_idx++;
			}
			Output out = _outs.get(_idx);
			out.copy(in, type);
		}

		
		public LongInputStream stream() throws Throwable {
			throw new Exception("Not implemented");
		}

		
		/**
		 * Closes every child output in order.
		 */
		@SuppressWarnings("deprecation")
		public void close() throws Throwable {
			for (int i = 0; i < _outs.size(); i++) {
				Output out = _outs.get(i);
				out.close();
			}
		}

		private List<Output> _outs = new ArrayList<Output>();
		private int _idx = -1;
	}

	/**
	 * Base class for outputs that take each packet through consume, together with the reply result
	 * element, instead of through copy. copyNextPacketToOutput and consumeNextOutput check for
	 * this type and call consume. copy is final and fails.
	 */
	public static abstract class OutputConsumer implements Output {

		public void addCloseListener(CloseListener cl) {
			_cls = ListUtil.addTo(_cls, cl);
		}

		
		public int min() {
			return 1;
		}

		
		public int max() {
			return 1;
		}

		
		public void setNbOutputs(int nb) {
			; // Ignored
		}

		
		public LongInputStream stream() throws Throwable {
			return null;
		}

		
		/**
		 * Closing runs the close listeners in the order they were added.
		 */
		public void close() throws Throwable {
			closed();
		}

		protected void closed() throws Throwable {
			if (_cls != null) {
				for (CloseListener cl : _cls) {
					cl.closed();
				}
			}
		}

		@Override
		@Deprecated
		public final void copy(LongInputStream in, String type) throws Throwable {
			throw new AssertionError("Cannot copy to generated output");
		}

		/**
		 * re is the result element the stream belongs to: the reply's result, or the caller's
		 * element passed through executeSupplementalMultiInput.
		 */
		protected abstract void consume(XmlDoc.Element re, LongInputStream in)
				throws Throwable;

		private List<CloseListener> _cls;
	}

	/*
	 * Holds a set of inputs and outputs.
	 */
	public static class IO {
		@SuppressWarnings("unchecked")
		public Vector<Input> inputs() {
			return _inputs;
		}

		/**
		 * The input list is created on the first add and keeps the order of the calls.
		 */
		@SuppressWarnings("unchecked")
		public void addInput(Input in) {
			if (_inputs == null) {
				_inputs = new Vector<Input>(1);
			}
			_inputs.add(in);
		}

		/**
		 * Outputs are collected into one MultiOutput, so the n-th output the service returns goes
		 * to the n-th Output added here.
		 */
		public void addOutput(Output out) {
			if (_output == null) {
				_output = new MultiOutput();
			}
			_output.add(out);
		}

		public Output output() {
			return _output;
		}

		/**
		 * Closes every input and then the combined output.
		 */
		public void close() throws Throwable {
			if (_inputs != null) {
				for (int i = 0; i < _inputs.size(); i++) {
					Input in = _inputs.get(i);
					in.close();
				}
			}
			if (_output != null) {
				_output.close();
			}
		}

		private Vector<Input> _inputs = null;
		private MultiOutput _output = null;
	}

	/*
	 * 1. Maintains session identifier and pings the server to keep the
	 * session alive.
	 * 
	 * 2. Maintains a reusable XML message generator.
	 */
	public static abstract class Connection implements ServiceExecutor {
		/**
		 * The receive timeout and discard limits are copied from the static defaults when the
		 * fields are initialised. Later changes to those defaults affect only connections created
		 * afterwards.
		 */
		public Connection(ServerClient client) {
			_client = client;
			_session = null;
			_progress = null;
			_rc = 0;
		}

		public ServerClient client() {
			return _client;
		}

		public int receiveTimeout() {
			return _recvTimeout;
		}

		public void setReceiveTimeout(int timeoutInMilliSeconds) {
			_recvTimeout = timeoutInMilliSeconds;
		}

		public long maxDiscardTimeInMilliseconds() {
			return _maxDiscardTimeInMilliseconds;
		}

		public long maxDiscardSize() {
			return _maxDiscardSize;
		}

		public void setMaxDiscardTimeInMilliseconds(
				long maxDiscardTimeInMilliseconds) {
			_maxDiscardTimeInMilliseconds = maxDiscardTimeInMilliseconds;
		}

		public void setMaxDiscardSize(long maxDiscardSize) {
			_maxDiscardSize = maxDiscardSize;
		}

		/**
		 * Reference count kept for callers. decRc returns the count after decrementing, for
		 * example 1 becomes 0.
		 */
		public void incRc() {
			_rc++;
		}

		public int decRc() {
			return --_rc;
		}

		public void setProgressMonitor(ProgressMonitor pm) {
			_progress = pm;
		}

		public void close() throws Throwable {
			/*
			 * Release resources by default.
			 */
			close(true);
		}

		public void closeNe() {
			try {
				close();
			} catch (Throwable t) {
			}
		}

		/**
		 * Drops the cached request writer, then leaves shutdown to the subclass without asking it
		 * to discard pending data.
		 */
		public void close(boolean releaseResources) throws Throwable {
			discardWriter();
			shutdown(releaseResources, false);
		}

		/**
		 * Same as close(true), except that the subclass is also asked to discard any pending data.
		 */
		public void closeAndDiscard() throws Throwable {
			discardWriter();
			shutdown(true, true);
		}

		/**
		 * The listener list is created on first use and set back to null when it becomes empty, so
		 * the send and receive paths only need a null check to skip notification.
		 */
		public synchronized void add(Listener l) {
			if (_listeners == null) {
				_listeners = new Vector<Listener>();
			}
			_listeners.add(l);
		}

		public synchronized void remove(Listener l) {
			_listeners.remove(l);
			if (_listeners.isEmpty()) {
				_listeners = null;
			}
		}

		/**
		 * Get the client session id as returned by the logon rcp.
		 * 
		 * @return The session id
		 */
		public long sid() {
			// Numeric id read from session/@id during logon. reconnect does not change it.
			return _sid;
		}

		public boolean hasSession() {
			if (_session == null) {
				return false;
			}
			return true;
		}

		public String sessionId() {
			return _session;
		}

		/**
		 * Get the locale that is currently active. After logon this falls
		 * back to {@link Locale#US} if the server does not supply one.
		 * 
		 * @return The current locale.
		 */
		public static Locale locale() {
			// _locale is static, so it holds the locale from the most recent logon on any
			// Connection, and it is null until a logon succeeds.
			return _locale;
		}

		/**
		 * Create a XmlStringWriter that is correctly configured for the current
		 * locale ({@link #locale()}).
		 * 
		 * @return The configured {@link XmlStringWriter}.
		 */
		public XmlStringWriter createLocaleSpecificWriter() {
			XmlStringWriter w = new XmlStringWriter();
			w.setLocale(_locale);
			return w;
		}

		/**
		 * Returns null unless both a session and authentication details are held. It reads them
		 * under the same lock doConnect uses, so it never sees one updated without the other.
		 */
		public String userId() {
			synchronized(_creds) {
				if (_session == null || _authenticationDetails == null) {
					return null;
				}
				return _authenticationDetails.userId();
			}
		}

		public AuthenticationDetails authenticationDetails() {
			return _authenticationDetails;
		}

		/**
		 * When enabled, sendRequest sends the request XML packet with compression mode 2 instead
		 * of 1.
		 */
		public synchronized void setCompression(boolean compress) {
			_compressXML = compress;
		}

		public synchronized boolean compressionEnabled() {
			return _compressXML;
		}

		public SecureContext securityContext() {
			return _sctx;
		}

		/**
		 * With a context, each request carries its token type, token and application, execute
		 * works without a session, and duplicate copies the context instead of logging on again.
		 */
		public void setSecurityContext(SecureContext ctx) {
			_sctx = ctx;
		}

		public String connect(String domain, String user, String password)
				throws Throwable {
			return connect(null, domain, user, password);
		}

		public String connect(String app, String domain, String user,
				String password) throws Throwable {
			return doConnect(null, new AuthenticationDetails(app, domain, user,
					password));
		}

		public String connectWithToken(String token) throws Throwable {
			return connectWithToken(null, token);
		}

		public String connectWithToken(String app, String token)
				throws Throwable {
			return connectWithToken(app, null, token);
		}

		public String connectWithToken(String app, String type, String token)
				throws Throwable {
			return doConnect(null, new AuthenticationDetails(app, type, token));
		}

		public String connect(AuthenticationDetails authenticationDetails)
				throws Throwable {
			return doConnect(null, authenticationDetails);
		}

		/**
		 * Forgets the session locally and removes it from the shared session cache. No logoff
		 * request is sent to the server.
		 */
		public void disconnect() {
			String session = null;
			synchronized(_creds) {
				if (_session == null) {
					// Not connected. Ignore.
					return;
				}
				session = _session;
				_session = null;
			}
			if (session != null) {
                ServerClient.clearSessionFromCache(session);
			}
		}

		/**
		 * Session timeout in milliseconds taken from the logon reply. It is -1 until the first
		 * logon, and -1 turns off the keep-alive ping in checkIfNeedToPing.
		 */
		public int timeout() {
			return _timeout;
		}

		
		/**
		 * Takes over an existing session id without sending a logon request. The authentication
		 * details become null, so userId() returns null afterwards.
		 */
		public synchronized void reconnect(String session) throws Throwable {
            doConnect(session, null);
		}

		
		/**
		 * Logoff errors are ignored, and the local session is cleared whatever the server
		 * answered.
		 */
		public synchronized void logoff() throws Throwable {
			try {
				execute(SERVICE_LOGOFF, null, null, null);
			} catch (Throwable t) {
				; // Just ignore errors.
			}
			_session = null;
		}

		/**
		 * Duplicate the connection.
		 */
		
		public Connection duplicate(boolean sameSession) throws Throwable {
			// Without a security context, the copy either takes this connection's session id
			// (sameSession) or logs on again with a copy of the credentials; without a session it
			// fails with ExNotConnected. With a context, the copy just receives the same context
			// and no logon is made.
			if (_sctx == null) {
				String session;
				AuthenticationDetails authenticationDetails;
				synchronized(_creds) {
					if (_session == null) {
						throw new ExNotConnected();
					}
					if (sameSession) {
						session = _session;
					} else {
						session = null;
					}
					authenticationDetails = _authenticationDetails == null ? null
							: new AuthenticationDetails(_authenticationDetails);
				}
				Connection c = _client.open();
				try {
					c.doConnect(session, authenticationDetails);
				} catch (Throwable t) {
					// If the logon fails, the newly opened connection is closed before the error
					// is passed on.
					c.close();
					throw t;
				}
				c.setProgressMonitor(_progress);
				return c;
			} else {
				
                Connection c = _client.open();
                c.setSecurityContext(_sctx);
                c.setProgressMonitor(_progress);
				return c;
				
			}
		}

		
		/**
		 * The execute overloads fill in a null route, arguments, input, output or options as
		 * needed, and all of them end in executeMultiInput.
		 */
		public XmlDoc.Element execute(String service) throws Throwable {
			return execute(service, null, null, null);
		}
		
		
		public XmlDoc.Element execute(ServerRoute route, String service)
				throws Throwable {
			return execute(route, service, null, null, null);
		}

		
		public XmlDoc.Element execute(String service, String args)
				throws Throwable {
			return execute(service, args, null, null);
		}
		
		
		public XmlDoc.Element execute(ServerRoute route, String service,
				String args) throws Throwable {
			return execute(route, service, args, null, null);
		}

		
		public XmlDoc.Element execute(String service, String args, Input input)
				throws Throwable {
			return execute(null, service, args, input, null);
		}

		
		public XmlDoc.Element execute(String service, String args, Input input,
				Output output) throws Throwable {
			return execute(null, service, args, input, output);
		}
		
		
		public XmlDoc.Element execute(ServerRoute route, String service,
				String args, Input input, Output output) throws Throwable {
			return execute(route, service, args, input, output, null);
		}

		
		@Override
		public XmlDoc.Element execute(ServerRoute route, String service,
				String args, Input input, Output output, RequestOptions ops)
				throws Throwable {
			// A single input becomes a one-element list; no input becomes null, not an empty list.
			List<Input> inputs;
			if (input == null) {
				inputs = null;
			} else {
				inputs = new ArrayList<Input>(1);
				inputs.add(input);
			}
			return executeMultiInput(route, service, args, inputs, output, ops);
		}

		
		public XmlDoc.Element executeMultiInput(String service, String args,
				List<Input> inputs, Output output) throws Throwable {
			return executeMultiInput(null, service, args, inputs, output);
		}

		
		public XmlDoc.Element executeMultiInput(String service, String args,
				List<Input> inputs, Output output, RequestOptions ops)
				throws Throwable {
			return executeMultiInput(null, service, args, inputs, output, ops);
		}
		
		
		public XmlDoc.Element executeMultiInput(ServerRoute route,
				String service, String args, List<Input> inputs, Output output)
				throws Throwable {
			return executeMultiInput(route, service, args, inputs, output, null);
		}

		/**
		 * Works like executeMultiInput, except that on the inline path outputResult takes the
		 * place of the reply's result element when the outputs are consumed. OutputConsumers and
		 * receiveOutput then see the caller's element, and the reply's own result is still
		 * returned.
		 */
		protected synchronized XmlDoc.Element executeSupplementalMultiInput(
				ServerRoute route, String service, String args,
				List<Input> inputs, Output output,
				XmlDoc.Element outputResult, RequestOptions ops,
				AuxiliaryConnectionListener auxcl) throws Throwable {
			if (_session == null && _sctx == null
					&& !NO_SESSION_SERVICES.contains(service)) {
				throw new ExNotConnected();
			}
			/*
			 * If the client sent the inputs ahead, the service is executed
			 * with references to those inputs.
			 */
			XmlDoc.Element xe = executePreSendInputs(route, service, args,
					inputs, output, ops, auxcl);
			if (xe != null) {
				return xe;
			}
			/*
			 * Otherwise, send the inputs with the request.
			 */
			return executeNoPreSend(route, service, args, inputs, null, output,
					outputResult, ops, auxcl);
		}

		
		/**
		 * First gives the client a chance to send the inputs ahead and run the service by ticket.
		 * If that does not happen, the inputs travel inside the request message itself.
		 */
		public synchronized XmlDoc.Element executeMultiInput(ServerRoute route,
				String service, String args, List<Input> inputs,
				Output output, RequestOptions ops,
				AuxiliaryConnectionListener auxcl) throws Throwable {
			// A session or a security context is required unless the service is on the
			// NO_SESSION_SERVICES list.
			if (_session == null && _sctx==null && !NO_SESSION_SERVICES.contains(service)) {
				throw new ExNotConnected();
			}
			/*
			 * If the client sent the inputs ahead, the service is executed
			 * with references to those inputs.
			 */
			XmlDoc.Element xe = executePreSendInputs(route, service, args,
					inputs, output, ops, auxcl);
			if (xe != null) {
				return xe;
			}
			/*
			 * Otherwise, send the inputs with the request.
			 */
			return executeNoPreSend(route, service, args, inputs, null, output,
					null, ops, auxcl);
		}
		
				
		@Override
		public synchronized XmlDoc.Element executeMultiInput(ServerRoute route,
				String service, String args, List<Input> inputs, Output output,
				RequestOptions ops) throws Throwable {
		    return executeMultiInput(route, service, args, inputs, output, ops, null);
		}				
		
		public XmlDoc.Element executeWithProtocol(String service, String args,
				NetworkProtocolHandler ph) throws Throwable {
			return executeWithProtocol(service, args, ph, 0);
		}

		/**
		 * Sends the request with no route, inputs, output or options. Once it has been sent,
		 * handle(ph) gives the connection to the protocol handler before the reply is read.
		 */
		public synchronized XmlDoc.Element executeWithProtocol(String service,
				String args, NetworkProtocolHandler ph, int maxReadTimeout)
				throws Throwable {
			if (_session == null && _sctx == null
					&& !NO_SESSION_SERVICES.contains(service)) {
				throw new ExNotConnected();
			}
			return executeNoPreSend(null, service, args, null, ph, null, null);
		}

		private synchronized XmlDoc.Element executeNoPreSend(ServerRoute route,
				String service, String args, List<Input> inputs,
				NetworkProtocolHandler nph, Output output, RequestOptions ops)
				throws Throwable {
			return executeNoPreSend(route, service, args, inputs, nph, output,
					null, ops, null);
		}

		private synchronized XmlDoc.Element executeNoPreSend(ServerRoute route,
				String service, String args, List<Input> inputs,
				NetworkProtocolHandler nph, Output output,
				XmlDoc.Element outputResult, RequestOptions ops,
				AuxiliaryConnectionListener auxcl) throws Throwable {

			// The writer is borrowed from a shared pool and returned in the finally block, whether
			// the call succeeds or fails.
			XmlStringWriter w = XmlWriter.Pool.get();
			try {
				/*
				 * Keep track of time since last io. Ping server if its been
				 * above a certain time.
				 */
				boolean checked = false;
				// Logon and ping skip the keep-alive check, because the check itself sends a ping
				// through this method and would otherwise call itself again.
				if (!StringUtil.equals(service, SERVICE_LOGON)
						&& !StringUtil.equals(service, SERVICE_PING)) {
					checkIfNeedToPing();
					checked = true;
				}
				// The caller's argument XML is wrapped in an args element, and that document is
				// what goes into the request.
				w.push("args");
				w.appValue(args);
				w.pop();
				int minOut, maxOut;
				List<String> protocols;
				// With no output, the request declares between 0 and 0 outputs and lists no output
				// protocols, so any data the server returns counts as a mismatch.
				if (output == null) {
					minOut = 0;
					maxOut = 0;
					protocols = null;
				} else {
					minOut = output.min();
					maxOut = output.max();
					protocols = _client.supportedOutputProtocols();
				}

				if (ServerClient.checkPreconditions()) {
					int nbInputs = inputs == null ? 0 : inputs.size();
					checkExecutePreconditions(service, w.document(), nbInputs,
							minOut, maxOut);
				}

				// Each option is optional; without options there is no abort handling, no status
				// polling and no sequence callback.
				AbortableOperationHandler ah = ops == null ? null : ops
						.abortHandler();
				ServiceStatusHandler sh = ops == null ? null : ops
						.statusHandler();
				int statusWaitTime = ops == null ? 0 : ops.statusWaitTime();

				ServiceSequenceListener sl = ops == null ? null : ops
						.sequenceListener();
				Reply reply = sendRequest(route, service, w.document(), inputs,
						nph, minOut, maxOut, sl, ah, sh, statusWaitTime,
						protocols);
				try {
					// The caller's outputResult, if given, replaces the reply's result element for
					// consuming outputs only; the method still returns reply.result.
					XmlDoc.Element ore = outputResult == null ? reply.result
							: outputResult;
					consumeOutputs(service, reply.in, reply.attachments, ore,
							output, minOut, maxOut, auxcl);
					// For logon and ping, which skip checkIfNeedToPing, the send time is recorded
					// here once the reply has been handled.
					if (!checked) {
						_lastSendTime = SystemClock.currentTimeMillis();
					}
				} catch (Throwable t) {
					// If handling the outputs fails, the rest of the message is discarded and any
					// discard error is ignored, so the output error is the one the caller sees.
					try {
						reply.in.discard();
					} catch (Throwable t2) {
					}
					throw t;
				}
				return reply.result;
			} catch (ExServer se) {
				// Server error types are compared ignoring case. Most mappings need an exact type
				// match, while the zero-attempts and not-authorized cases use isA so that a
				// matching super type is enough. Any other server error is rethrown unchanged.
				if (se.type().equalsIgnoreCase(ExSessionInvalid.SERVER_EXCEPTION)) {
					throw new ExSessionInvalid();
				}
				if (se.type().equalsIgnoreCase(
						ExAuthenticationFailure.SERVER_EXCEPTION)) {
					throw new ExAuthenticationFailure();
				}
				if (se.type().equalsIgnoreCase(
						ExAuthenticationPasswordExpired.SERVER_EXCEPTION)) {
					throw new ExAuthenticationPasswordExpired();
				}
				if (se.type().equalsIgnoreCase(
						ExAuthenticationFailureLocked.SERVER_EXCEPTION)) {
					throw new ExAuthenticationFailureLocked();
				}
				if (se.type().equalsIgnoreCase(
						ExAuthenticationFailureAttemptsRemain.SERVER_EXCEPTION)) {
					// Uses the count parsed from the message; when no count can be found (-1), it
					// reports a plain authentication failure instead.
					int attempts = deriveAttemptsRemaining(se);
					if (attempts > -1) {
						throw new ExAuthenticationFailureAttemptsRemain(attempts);
					} else {
						throw new ExAuthenticationFailure();
					}
				}
				if (se.isA(ExAuthenticationFailureZeroAttemptsRemain.SERVER_EXCEPTION)) {
					// Must use isA, as this may be reported as a super type.
					throw new ExAuthenticationFailureZeroAttemptsRemain();
				}
				if (se.isA(ExNotAuthorized.EXCEPTION)) {
					throw new ExNotAuthorized(se.message());
				}
				if (se.isA(ExNotAuthorized.ACTOR_EXCEPTION)) {
					throw new ExNotAuthorized(se.message());
				}
				if (se.type().equalsIgnoreCase(ExNoLicence.SERVER_EXCEPTION)) {
					throw new ExNoLicence(se.getMessage());
				}
				if (se.type().equalsIgnoreCase(ExAborted.SERVER_EXCEPTION)) {
					throw new ExAborted(se.getMessage());
				}
				if (se.type().equalsIgnoreCase(ExLoginIdentityFailure.SERVER_EXCEPTION)) {
					throw new ExLoginIdentityFailure();
				}
				throw se;
			} finally {
				XmlWriter.Pool.put(w);
			}
		}

		/**
		 * Expects the message to end with "remaining [N]" followed by exactly one character. For
		 * example, "... 2 attempts remaining [2]." gives 2, and any message without that ending
		 * gives -1.
		 */
		private int deriveAttemptsRemaining(ExServer se) {
			Pattern p = Pattern.compile("^.*remaining \\[(\\d{1,})\\].$");
			Matcher matcher = p.matcher(se.getMessage());
			if (matcher.find()) {
				return Integer.parseInt(matcher.group(1));
			} else {
				return -1;
			}
		}

		/**
		 * Asks the client to send the inputs ahead of the request; the base client returns null,
		 * which sends the inputs inline. With tickets, the real service runs inside
		 * service.execute: a service element carrying the name and args, plus one input-ticket per
		 * SentInput. A ticket of 0 means that input was not sent ahead, so it goes inline with the
		 * request.
		 */
		private XmlDoc.Element executePreSendInputs(ServerRoute route,
				String service, String args, List<Input> inputs, Output output,
				RequestOptions ops, AuxiliaryConnectionListener auxcl)
				throws Throwable {
			if (ListUtil.isEmpty(inputs)) {
				return null;
			}
			List<SentInput> tickets = _client.sendInputs(this, inputs, auxcl);
			if (ListUtil.isEmpty(tickets)) {
				return null;
			}
			XmlStringWriter w = XmlWriter.Pool.get();
			try {
				w.push("service", new String[] { "name", service });
				if (args != null) {
					w.appValue(args);
				}
				w.pop();
				/*
				 * Execute the service via service.execute, referencing the
				 * sent inputs by ticket. Inputs without a ticket are sent
				 * with the request.
				 */
				List<Input> nonTicketInputs = null;
				int i = 0;
				// i follows the position in inputs, so sendInputs must return its tickets in the
				// same order as the inputs.
				for (SentInput si : tickets) {
					if (si.ticket() == 0) {
						if (nonTicketInputs == null) {
							nonTicketInputs = new ArrayList<Input>(
									inputs.size());
						}
						nonTicketInputs.add(inputs.get(i));
					}
					w.add("input-ticket", new String[] { "csum",
							si.haveCheckSum() ? si.checkSum().toString() : null },
							si.ticket());
					i++;
				}
				XmlDoc.Element re = executeNoPreSend(route, SERVICE_EXECUTE,
						w.document(), nonTicketInputs, null, output, ops);
				// service.execute wraps the real service's reply, so the element inside the
				// wrapper is returned instead of the outer result.
				return re.element("reply/response");
			} finally {
				XmlWriter.Pool.put(w);
			}
		}

		/**
		 * Pings once the time since the last send exceeds the session timeout less a one-minute
		 * margin. A 600 s timeout pings after 540 s, while a 30 s timeout goes negative and
		 * becomes 1 s. The first call only records the time, and every call resets it, so the gap
		 * is measured between sends.
		 */
		private void checkIfNeedToPing() throws Throwable {
			int to = timeout();
			if (to == -1) {
				return;
			}
			// Set-up a margin of a minute to accommodate lags/delays.
			int timeout = (to - 60 * 1000);
			if (timeout < 0) {
				timeout = 1000; // 1 second.
			}
			long now = SystemClock.currentTimeMillis();
			if (_lastSendTime == -1) {
				_lastSendTime = now;
			} else if (now - _lastSendTime >= timeout) {
				_lastSendTime = now;
				execute(SERVICE_PING, null, null, null);
			} else {
				_lastSendTime = now;
			}
		}

		
		/**
		 * A size above 0 sends that many zero bytes as an input, for example to test throughput; 0
		 * sends a ping with no data.
		 */
		public XmlDoc.Element ping(long size) throws Throwable {
			Input in = null;
			if (size > 0) {
				in = new Input("data", new NullInputStream(size), null);
			}
			XmlDoc.Element r = execute(SERVICE_PING, null, in, null);
			return r;
		}

		public abstract int sendBufferSize() throws Throwable;

		public abstract int setSendBufferSize(int size) throws Throwable;

		public abstract int recvBufferSize() throws Throwable;

		public abstract int setRecvBufferSize(int size) throws Throwable;

		/**
		 * Hook for subclasses. A non-null value is added to the session cache key, so the same
		 * user at different destinations keeps separate pooled sessions.
		 */
		protected String destinationID() {
			return null;
		}

		protected void setContext(Object ctx) {
		}

		/**
		 * Hook run after a successful logon (reconnect false) or after taking over a session
		 * (reconnect true).
		 */
		protected void postConnect(Connection cxn, boolean reconnect)
				throws Throwable {
		}

		public void refreshCachedData() throws Throwable {
			refreshCachedData(this);
		}

		public void refreshCachedData(Connection cxn) throws Throwable {
		}

		/**
		 * Transport hook. It may throw ExRetry to ask sendRequest to resend the message.
		 */
		protected abstract void send(OutMessage s, ProgressMonitor pm)
				throws Throwable;

		/**
		 * Transport hook. It throws ExReceiveTimeout when nothing arrives in time; sendRequest
		 * then checks whether the server can still be reached.
		 */
		protected abstract InMessage receive(int timeoutInMS) throws Throwable;

		/**
		 * By default overlaid protocols are rejected, so executeWithProtocol fails after sending
		 * unless a subclass overrides this.
		 */
		protected void handle(NetworkProtocolHandler nph) throws Throwable {
			throw new Exception(
					"Connection does not handle overlaid network protocols");
		}

		protected boolean active() {
			return true;
		}

		protected void shutdown(boolean releaseResources, boolean discard)
				throws Throwable {
		}

		protected void checkExecutePreconditions(String service, String args,
				int nbInputs, int minOut, int maxOut) throws Throwable {
		}

		protected void release() {
		}

		/**
		 * in is the incoming message after its XML packet has been read; result and attachments
		 * come from that packet's reply element.
		 */
		protected static class Reply {
			public InMessage in;
			public XmlDoc.Element result;
			public Collection<XmlDoc.Element> attachments;
		}

		/**
		 * With no session, this builds a logon request, stores the returned session, id, timeout
		 * and locale, and updates the session cache. With a session, it only takes that session
		 * over. In both cases postConnect runs before the session is returned.
		 */
		private synchronized String doConnect(String session,
				AuthenticationDetails authenticationDetails) throws Throwable {
			boolean reconnect;
			if (session == null) {
				if (authenticationDetails == null) {
					throw new AssertionError(
							"Cannot connect without any authentication details");
				}
				reconnect = false;
				// Set if session pooling is on.
				String skey = null;
				// With pooling on, a session cached under a key such as "lab:user1:dest1" is found
				// here and sent as sid, so the server can reuse it.
				if (ServerClient.usingSessionPooling()) {
					skey = authenticationDetails.domain() + ":"
							+ authenticationDetails.userName();
					String did = destinationID();
					if (did != null) {
						skey += ":" + did;
					}
					session = ServerClient.getSessionFromCache(skey);
				}
				XmlStringWriter w = XmlWriter.Pool.get();
				try {
					if (ServerClient.applicationSignature() != null) {
						ServerClient.applicationSignature().add(w);
					}
					if (authenticationDetails.application() != null) {
						w.add("app", authenticationDetails.application());
					}
					// Credentials are chosen in this order: a non-empty token; otherwise a login
					// identity, with a domain only if the identity requires one; otherwise domain,
					// user and password.
					w.add("host", _client.host());
					if (StringUtil.hasValue(authenticationDetails.token())) {
						w.add("token", new String[] { "type",
								authenticationDetails.tokenType() },
								authenticationDetails.token());
					} else if (authenticationDetails.loginIdentity() != null) {
						LoginIdentity li = authenticationDetails.loginIdentity();
						w.push("login-identity");
						li.save(w);
						w.pop();
						if (li.requiresDomain()) {
							w.add("domain", authenticationDetails.domain()); //Optional domain Name input
						}
					} else { 
						w.add("domain", authenticationDetails.domain());
						w.add("user", authenticationDetails.userName());
						w.add("password", authenticationDetails.userPassword());
					}
					if (session != null) {
						w.add("sid", session);
					}
					XmlDoc.Element r = execute(SERVICE_LOGON, w.document(),
							null, null);
					synchronized(_creds){
						try
						{
							_session = r.value("session");
							_sid = r.longValue("session/@id");			
							// The server reports the session timeout in seconds and it is stored
							// in milliseconds; when absent, ten minutes is used.
							_timeout = r.intValue("session/@timeout", 600) * 1000;
							_authenticationDetails = authenticationDetails;

							// Attempt to use the locale supplied by the server, if any.
							String locale = r.value("locale");
							if (locale == null) 
							{
								_locale = DEFAULT_LOCALE;
							}
							else
							{
								try 
								{
									_locale = Locale.forLanguageTag(locale);
								}
								catch (Throwable e)
								{
									// If the locale was wrong, then fall back to US
									_locale = DEFAULT_LOCALE; // Fall back to US
								}
							}
						}
						catch (Throwable t)
						{
							throw new Exception("Protocol error: The server is not sending the right type of reply XML: Error: "
									+ t.getMessage());									
						}
					}
					// The cache is updated with whatever session the server returned, which
					// replaces any stale id stored under the same key.
					if (skey != null) {
						ServerClient.putSessionIntoCache(skey, _session);
					}
				} finally {
					XmlWriter.Pool.put(w);
				}
			} else {
				reconnect = true;
				synchronized (_creds) {
					_session = session;
					_authenticationDetails = authenticationDetails;
				}
			}
			postConnect(this, reconnect);
			return _session;
		}

		/**
		 * The token fields come from the security context and are null without one;
		 * createMessagePayload puts them into every request header.
		 */
		private String tokenType() {
			if (_sctx != null) {
				return _sctx.tokenType();
			}
			return null;
		}

		private String token() {
			if (_sctx != null) {
				return _sctx.token();
			}
			return null;
		}

		private String tokenApp() {
			if (_sctx != null) {
				return _sctx.application();
			}
			return null;
		}

		/**
		 * One writer is created on first use and reused for every request on this connection; it
		 * is discarded on close and in finalize.
		 */
		private XmlStringWriter xmlw() {
			if (_xmlw == null) {
				_xmlw = new XmlStringWriter();
			}
			return _xmlw;
		}

		private void discardWriter() {
			if (_xmlw != null) {
				_xmlw.discard();
				_xmlw = null;
			}
		}

		public void finalize() {
			discardWriter();
		}

		/**
		 * Construct the payload XML.
		 * 
		 * @param seq
		 *            A sequence identifier to be associated with this request.
		 *            0 means none.
		 */
		protected String createMessagePayload(ServerRoute route, int sgen,
				long seq, String service, String args, List<Input> inputs,
				int minOut, int maxOut, List<String> protocols)
				throws Throwable {
			// The reused writer still holds the previous request, so it is cleared before the new
			// payload is built.
			XmlStringWriter w = xmlw();
			w.clear();
			if (XmlDoc.supportXmlVersion11()) {
				w.insertXmlHeader("1.1");
			}
			w.push("request");
			// Each output-protocol element names a way the client can receive outputs other than
			// inline packets.
			if (protocols != null) {
				for (String p : protocols) {
					w.add("output-protocol", p);
				}
			}
			String tokenType = tokenType();
			String token = token();
			String tokenApp = tokenApp();
			// With no route, or execute mode 1, the plain form is used, and only that form carries
			// sgen. Mode 2 becomes "distributed-first" and any other mode "distributed-all",
			// unless the route names a target, which is then sent instead.
			if (route != null && route.executeMode() != 1) {
				if (route.target() == null) {
					String emode = route.executeMode() == 2 ? "distributed-first"
							: "distributed-all";
					w.push("service", new String[] { "emode", emode, "name",
							service, "session", _session, "token-type",
							tokenType, "token", token, "app", tokenApp, "seq",
							String.valueOf(seq), "data-out-min",
							String.valueOf(minOut), "data-out-max",
							String.valueOf(maxOut) });
				} else {
					w.push("service", new String[] { "target", route.target(),
							"name", service, "session", _session, "token-type",
							tokenType, "token", token, "app", tokenApp, "seq",
							String.valueOf(seq), "data-out-min",
							String.valueOf(minOut), "data-out-max",
							String.valueOf(maxOut) });
				}
			} else {
				w.push("service", new String[] { "name", service, "session",
						_session, "token-type", tokenType, "token", token,
						"app", tokenApp, "sgen", String.valueOf(sgen), "seq",
						String.valueOf(seq), "data-out-min",
						String.valueOf(minOut), "data-out-max",
						String.valueOf(maxOut) });
			}
			w.setValue(args, false);
			if (inputs != null) {
				for (int i = 0; i < inputs.size(); i++) {
					Input in = inputs.get(i);

					// A closed non-generated Input has a null stream; it is rejected here instead
					// of failing later while the message is being sent.
					if (!(in instanceof GeneratedInput)) {
						if (in.stream() == null) {
							/*
							 * Defensive error to cope with where people
							 * re-using the same Input after calling close (they
							 * shouldn't be, but at least this way we avoid
							 * returning a NullPointerException).
							 */
							throw new Exception(
									"Input closed before send/resend to server - try again.");
						}
					}

					// One attachment element per input, in the same order in which sendRequest
					// adds the data packets after the XML packet. csum, source and store are
					// written only when they are set.
					w.push("attachment");
					w.add("size", in.length());
					if (in.checkSum() != null) {
						w.add("csum", in.checkSum());
					}
					if (in.source() != null) {
						w.add("source", in.source());
					}
					if (in.store() != null) {
						w.add("store", in.store());
					}
					w.pop();
				}
			}
			w.pop();
			String msg = w.document();
			if (_listeners != null) {
				for (Listener l : _listeners) {
					l.send(msg);
				}
			}
			return msg;
		}

		/**
		 * Adapts a GeneratedInput to a packet generator. It reports the declared length, no
		 * checksum and no name, and writes the data only when the packet is sent.
		 */
		private static class InputPacketGenerator implements PacketGenerator {

			public InputPacketGenerator(GeneratedInput in) throws Throwable {
				_in = in;
			}

			
			public void generate(OutputStream os, StreamCopy.AbortCheck ac)
					throws Throwable {
				_in.copyTo(new NonCloseOutputStream(os), ac);
			}

			
			public Long checkSum() {
				return null;
			}

			
			public Long length() {
				return _in.length();
			}

			
			public String name() {
				return null;
			}

			private GeneratedInput _in;
		}

		/*
		 * Note: on a retry, the inputs will be reset if they can be seeked.
		 * If any input has already been read, the retry error is thrown and
		 * the caller will have to create new inputs.
		 */

		private Reply sendRequest(ServerRoute route, String service,
				String args, List<Input> inputs, NetworkProtocolHandler nph,
				int minOut, int maxOut, ServiceSequenceListener sl,
				AbortableOperationHandler ah, ServiceStatusHandler sh,
				int statusWait, List<String> protocols) throws Throwable {
			// seq comes from a static counter shared by all connections and starts at 1. sgen is
			// the global generator value; both identify the request to status monitors and
			// sequence listeners.
			int sgen = ServerClient.sequenceGenerator();
			long seq = ServerClient.nextSequenceId();
			RequestHandle rh;
			// A request handle is created only when there is an abort handler. If the handler
			// aborts during started(), ExAborted is thrown before anything is sent.
			if (ah == null) {
				rh = null;
			} else {
				rh = new RequestHandle(this, seq);
				ah.started(rh);
				if (rh.aborted()) {
					/*
					 * If it was aborted very very quickly, then abort now.
					 */
					throw new ExAborted();
				}
			}
			ServiceStatusMonitor sm;
			if (sh == null) {
				sm = null;
			} else {
				sm = new ServiceStatusMonitor(this, sgen, seq, statusWait, sh);
			}
			int nbAttempts = 0;
			int nbSent = 0; // Number actually sent to server.
			Throwable lastError = null;
			try {
				// The payload is built once and sent unchanged on every attempt.
				String msg = createMessagePayload(route, sgen, seq, service,
						args, inputs, minOut, maxOut, protocols);
				Reply reply = null;
				try {
					// sending counts the attempts left. With the default of 2, one ExRetry leads
					// to one resend. With 0 or less nothing is sent, reply stays null, and
					// checkHaveReply reports an ExIO.
					int sending = _client.maxNumberOfRetryAttempts();
					while (sending > 0) {
						nbAttempts++;
						try {
							// A new message is built for each attempt: the XML packet first, then
							// each input in the same order as its attachment element.
							OutMessage r = new OutMessage();
							int cmode = compressionEnabled() ? 2 : 1;
							r.add(new Packet(1, MIME_XML,
									new StringInputStream(msg, "UTF-8"), cmode));
							if (inputs != null) {
								for (int i = 0; i < inputs.size(); i++) {
									Input in = inputs.get(i);
									if (in instanceof GeneratedInput) {
										r.add(new GeneratedPacket(1, in.type(),
												in.length(),
												new InputPacketGenerator(
														(GeneratedInput) in)));
									} else {
										r.add(new Packet(1, in.type(), in
												.stream(), 1));
									}
								}
							}
							/*
							 * Try to avoid discarding in the event of an error.
							 */
							r.disableDiscard();
							Throwable sendError = null;
							try {
								if (sm != null) {
									sm.start();
								}
								if (sl != null) {
									sl.generatedSequenceKey(sgen, seq);
								}
								AbortableOperationHandler ph = null;
								if (ah != null) {
									// During send, the abort handler is installed as the thread's
									// handler, and the previous one is put back afterwards, even
									// if send fails.
									ph = ThreadAbortContext.setHandler(ah);
								}
								try {
									send(r, _progress);
									nbSent++;
								} finally {
									if (ah != null) {
										ThreadAbortContext.setHandler(ph);
									}
								}
							} catch (ExRetry t) {
								// Qualify error/retry.
								throw t;
							} catch (AbortedException t) {
								// An aborted send leaves the connection in an unknown state, so it
								// is closed before the abort is rethrown.
								close();
								throw t;
							} catch (Throwable t) {
								/*
								 * This exception will be used in preference
								 * to the receive exception. We still attempt
								 * to receive, hoping to get some more
								 * informative message.
								 */
								sendError = t;
							}
							if (nph != null) {

								/*
								 * Does not need an input - any input should be
								 * passed to nph before this call.
								 */
								try {
									// The overlaid protocol runs after the request has been sent
									// and before the reply is read; its errors end the attempt.
									handle(nph);
								} catch (Throwable t) {

									throw t;
								}
							}

							try {
								reply = new Reply();

								/*
								 * Wait for the reply. On a receive timeout,
								 * check whether the server can still be
								 * reached; if it cannot, fail, otherwise
								 * continue waiting.
								 */
								boolean receiving = true;
								// Keeps waiting after each receive timeout as long as a ping on a
								// duplicate connection still works; if the ping fails, an ExIO is
								// raised.
								while (receiving) {
									try {
										reply.in = receive(receiveTimeout());
										receiving = false;
									} catch (ExReceiveTimeout rte) {
										if (cannotReachServerAfterTimeout()) {
											throw new ExIO(rte);
										}

									}
								}

							} catch (ExRetry t) {
								/*
								 * If send throws an exception, then throw that.
								 */
								if (sendError == null) {
									throw t;
								} else {
									throw sendError;
								}
							} catch (Throwable t) {
								/*
								 * If send throws an exception, then throw that.
								 */
								if (sendError == null) {
									throw t;
								} else {
									throw sendError;
								}
							}
							// Even if a reply arrived, a failed send still fails the attempt.
							if (sendError != null) {
								throw sendError;
							}
							// A reply was received, so the retry loop ends.
							sending = 0;
						} catch (ExRetry t) {
							/*
							 * Check that inputs have not been read. If they
							 * have not, try again.
							 */
							if (inputs != null) {
								// Each input is rewound before the check. An input that was partly
								// read and could not be rewound still counts as read, and the
								// ExRetry is rethrown. Closed or generated inputs count as unread,
								// so they do not block a retry.
								for (int i = 0; i < inputs.size(); i++) {
									Input in = inputs.get(i);
									in.reset();
									if (in.hasBeenRead()) {
										/*
										 * The stream has been read - cannot
										 * resend.
										 */
										throw t;
									}
								}
							}
							// Kept as the cause of the ExIO that checkHaveReply raises if every
							// attempt fails.
							lastError = t;
							/*
							 * Streams have been successfully reset - send
							 * again.
							 */
							sending--;
							// Pauses between attempts when a wait time is configured; an interrupt
							// only shortens the pause.
							long rwt = _client.retryWaitTime();
							if (rwt > 0) {
								try {
									Thread.sleep(rwt);
								} catch (Throwable t2) {
								}
							}
						}
					}
				} finally {
					// All inputs are closed after the send loop, whether it succeeded or failed,
					// so an Input cannot be reused for another request.
					if (inputs != null) {
						for (int i = 0; i < inputs.size(); i++) {
							Input in = inputs.get(i);
							in.close();
						}
					}
				}
				return processReply(service, reply, nbAttempts, nbSent,
						lastError);
			} finally {
				// The abort handler is told that the request has finished, and the status monitor
				// is stopped, on every path, including failures.
				if (ah != null) {
					ah.finished(rh);
				}
				if (sm != null) {
					sm.stop();
				}
			}
		}

		/**
		 * The first packet must be XML or gzip-compressed XML and is parsed as UTF-8. The packet
		 * is discarded in finally within the discard time limit, so the message is left positioned
		 * at the next packet even if parsing fails.
		 */
		private XmlDoc.Element nextPacketAsXML(InMessage in) throws Throwable {
			XmlDoc rdoc = new XmlDoc();
			Packet inp = in.next();
			if (inp == null) {
				throw new ExIO(
						"Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
			}
			try {
				InputStream is;
				String mtype = inp.type();
				if (mtype.equalsIgnoreCase(MIME_XML)) {
					is = inp.stream();
				} else if (mtype.equalsIgnoreCase(MIME_GZIP)) {
					is = new GZIPInputStream(inp.stream());
				} else {
					throw new Exception(
							"Protocol error: expected XML reply packet to be first packet of type "
									+ MIME_XML + " or " + MIME_GZIP
									+ ". Found " + mtype);
				}
				rdoc.parse(new InputStreamReader(is, "UTF-8"));
			} finally {
				inp.discard(maxDiscardTimeInMilliseconds());
			}
			return rdoc.root();
		}

		/**
		 * Chooses the message by how many attempts were sent. If all were sent, for example 2 of
		 * 2, the server or port may be wrong. If only some were sent, for example 1 of 2, the
		 * server or connection is suspect. If none were sent, the request could not be sent at
		 * all.
		 */
		private void checkHaveReply(String service, Reply reply,
				int nbAttempts, int nbSent, Throwable lastError)
				throws Throwable {
			if (reply != null && reply.in != null) {
				return;
			}
			if (nbSent == nbAttempts) {
				throw new ExIO(
						"Failed to receive reply for service '"
								+ service
								+ "' after "
								+ nbAttempts
								+ " attempt(s) - successfully sent "
								+ nbSent
								+ " time(s). The server and/or port may be incorrect, or the maximum number of network connections has been reached, or the server may have a problem - the connection may also have been closed unexpectedly.",
						lastError);
			} else if (nbSent > 0) {
				throw new ExIO(
						"Failed to receive reply for service '"
								+ service
								+ "' after "
								+ nbAttempts
								+ " attempt(s) - successfully sent "
								+ nbSent
								+ " time(s). The server may have a problem and/or the connection may have been closed unexpectedly.",
						lastError);
			} else {
				throw new ExIO("Failed to send message for service '" + service
						+ "' after " + nbAttempts + " attempt(s)", lastError);
			}
		}

		/**
		 * Expects response/reply with a type attribute. A type of "error" becomes an ExServer;
		 * otherwise the result element is required, and any attachment descriptors are kept in
		 * order. On any failure the rest of the message is discarded.
		 */
		private Reply processReply(String service, Reply reply,
				int nbAttempts, int nbSent, Throwable lastError)
				throws Throwable {
			checkHaveReply(service, reply, nbAttempts, nbSent, lastError);
			try {
				XmlDoc.Element msgElement = nextPacketAsXML(reply.in);
				if (_listeners != null) {
					for (Listener l : _listeners) {
						l.recv(msgElement.toString());
					}
				}

				if (!msgElement.name().equalsIgnoreCase("response")) {
					throw new Exception(
							"Protocol error: expected 'response' node in response, found "
									+ msgElement.qname());
				}
				XmlDoc.Element replyElement = msgElement.element("reply");
				if (replyElement == null
						|| !replyElement.name().equalsIgnoreCase("reply")) {
					throw new Exception(
							"Protocol error: expected 'reply' node in message response, found "
									+ (replyElement == null ? null : replyElement.qname()));
				}
				String type = replyElement.attribute("type").value();
				if (type.equals("error")) {
					ExServer se = constructServerError(service, replyElement);
					throw se;
				} else {
					reply.result = replyElement.element("result");
					/*
					 * Use all attachments, in order.
					 */
					reply.attachments = replyElement.elements("attachment");
					if (reply.result == null) {
						throw new Exception(
								"Protocol error: reply is missing result node");
					}
					return reply;
				}
			} catch (Throwable t) {
				reply.in.discard();
				throw t;
			}
		}

		/**
		 * Pings the server through a duplicate connection that shares this session and reports
		 * true if the ping fails. The flag makes a nested check on this connection report
		 * reachable instead of starting another check. An error while opening the duplicate is
		 * passed on to the caller.
		 */
		private boolean cannotReachServerAfterTimeout() throws Throwable {
			/*
			 * Check if we can still reach the server.
			 */
			if (_checkingReachable) {
				return false;
			}
			try {
				_checkingReachable = true;
				Connection cxn = duplicate(true);
				try {
					cxn.ping(0); // Send empty message.
					return false;
				} catch (Throwable t) {
					return true;
				} finally {
					cxn.close();
				}
			} finally {
				_checkingReachable = false;
			}
		}

		/**
		 * Builds the exception chain recursively from nested cause elements, so the innermost
		 * cause is created first and attached to each outer exception.
		 */
		private static ExServer constructServerError(String service,
				XmlDoc.Element re) throws Throwable {
			ExServer cause = null;
			XmlDoc.Element ce = re.element("cause");
			if (ce != null) {
				cause = constructServerError(service, ce);
			}
			XmlDoc.Element se = re.element("state");

			return new ExServer(service, re.value("error"),
					re.values("sclass"), re.value("message"), se, re
					.value("stack"), cause);
		}

		private void closeInputs(Collection<Input> inputs) throws Throwable {

			if (inputs == null) {
				return;
			}

			Iterator<Input> it = inputs.iterator();
			while (it.hasNext()) {
				Input in = it.next();
				closeInput(in);
			}
		}

		private void closeInput(Input in) {
			try {
				in.close();
			} catch (Throwable t) {
			}
		}

		/**
		 * Without attachment descriptors, the message's packet count is used for both counts. With
		 * descriptors, "service-response" attachments are counted as packets but not as data
		 * outputs; for example, 3 descriptors including one service-response give 3 packets and 2
		 * data outputs. Integer.MAX_VALUE means the count is unknown.
		 */
		private void consumeOutputs(String service, InMessage in,
				Collection<XmlDoc.Element> aes, XmlDoc.Element result,
				Output output, int minOut, int maxOut,
				AuxiliaryConnectionListener auxcl) throws Throwable {

			int nbOfPackets = 0;
			int nbOfDataPackets;
			if (aes == null) {
				nbOfPackets = in.nbOfPackets();
				nbOfDataPackets = in.nbOfPackets();
			} else {
				nbOfPackets = aes.size();
				nbOfDataPackets = 0;
				for (XmlDoc.Element ae : aes) {
					String ptype = ae.stringValue("@type");
					if (!StringUtil.equals(ptype, "service-response")) {
						nbOfDataPackets++;
					}
				}
			}

			if (nbOfDataPackets == Integer.MAX_VALUE) {
				// Number of packets is unknown.
				if (aes == null) {
					nbOfPackets = 0;
					nbOfDataPackets = 0;
				} else {
					nbOfDataPackets = aes.size();
				}
			}
			// If outputs arrive when none were expected, they are discarded and the mismatch
			// reports the number of data outputs found against 0 expected.
			if (output == null) {
				/*
				 * No output was expected. If any given, then discard.
				 */
				if (nbOfPackets > 0) {
					discardPackets(in, maxDiscardTimeInMilliseconds());
					throw new ExOutputMismatch(service, nbOfDataPackets, 0);
				}
			} else {
				// A data output count outside [min, max] discards the outputs and fails before any
				// of them reaches the Output.
				if (nbOfDataPackets < minOut || nbOfDataPackets > maxOut) {
					discardPackets(in, maxDiscardTimeInMilliseconds());
					throw new ExOutputMismatch(service, minOut, maxOut,
							nbOfDataPackets);
				}
				/*
				 * If we reach here then the number of outputs matches.
				 */
				output.setNbOutputs(nbOfDataPackets);
				// Now give each of the outputs to output.
				if (nbOfPackets > 0) {
					// A packet consumer is given packet objects to read later, instead of having
					// each packet copied into it now.
					if (output instanceof ServerClientPacketConsumer) {
						ServerClientPacketConsumer pc = (ServerClientPacketConsumer) output;
						giveDataPacketsToConsumer(in, nbOfPackets, aes, pc);
					} else {
						consumePackets(in, nbOfPackets, aes, result, output,
								result, auxcl);
					}
				}
			}
		}

		/**
		 * Packet that holds no data of its own. The next packet of the incoming message is fetched
		 * on the first stream() or copy, so consumers must read these packets in message order.
		 */
		private static class PacketBridge extends Packet {
			/**
			 * Packet that reads its data from the next packet of the
			 * incoming message.
			 * 
			 * @param in
			 *            The incoming message.
			 * @param type
			 *            The MIME type of the data.
			 * @param length
			 *            The length of the data, or -1 if unknown.
			 * @param ptype
			 *            The packet type.
			 * @throws Throwable
			 */
			@SuppressWarnings("resource")
			public PacketBridge(InMessage in, String type, long length,
					String ptype) throws Throwable {
				super(1, type, null, length, 1);
				_in = in;
				_ptype = ptype;
			}

			@Override
			public String packetType() {
				return _ptype;
			}

			
			@SuppressWarnings("deprecation")
			public String name() {
				if (_in == null) {
					return null;
				}
				return _in.name();
			}

			
			/**
			 * The underlying packet is fetched once, so repeated stream() calls return the same
			 * packet's stream.
			 */
			public LongInputStream stream() throws Throwable {
				if (_pp == null) {
					_pp = _in.next();
				}
				return _pp.stream();
			}

			
			public boolean hasModifyTime() {
				if (_in == null) {
					return false;
				}
				long mtime = _in.modifyTime();
				if (mtime == Long.MIN_VALUE) {
					return false;
				} else {
					return true;
				}
			}

			
			public long modifyTime() {
				if (_in == null) {
					return Long.MIN_VALUE;
				}
				return _in.modifyTime();
			}

			
			/**
			 * Discarding the bridge discards the whole incoming message, not just one packet, and
			 * drops the reference to it.
			 */
			public void discard() throws Throwable {
				super.discard();
				if (_in != null) {
					_in.discard();
					_in = null;
				}
			}

			
			/**
			 * After copying, the fetched packet is forgotten, so the next copy moves on to the
			 * following packet in the message.
			 */
			public void doCopyTo(OutputStream os, StreamCopy.AbortCheck ac)
					throws Throwable {
				if (_pp == null) {
					_pp = _in.next();
				}
				_pp.copyTo(os, ac);
				_pp = null;
			}

			private InMessage _in;
			private String _ptype;
			private Packet _pp;
		}

		/**
		 * Without descriptors, it adds nbOfPackets untyped bridges. With descriptors, it adds one
		 * packet per descriptor. No protocol gives a bridge with the declared type and size (size
		 * -1 when missing); "cluster" gives a packet that is located through the node details,
		 * with offset 0 when none is given; any other protocol is rejected.
		 */
		private void giveDataPacketsToConsumer(InMessage in, int nbOfPackets,
				Collection<XmlDoc.Element> aes, ServerClientPacketConsumer pc)
				throws Throwable {
			if (CollectionUtil.isEmpty(aes)) {
				/*
				 * No description of data stream. Pass in blank packets.
				 */
				for (int i = 0; i < nbOfPackets; i++) {
					pc.add(new PacketBridge(in, null, -1, null));
				}
			} else {
				for (XmlDoc.Element ae : aes) {
					String id = ae.stringValue("@id");
					String ptype = ae.stringValue("@type");
					String type = ae.stringValue("type");
					long size = ae.longValue("size", -1);
					String proto = ae.value("@protocol");
					Packet pp;
					if (proto == null) {
						pp = new PacketBridge(in, type, size, ptype);
					} else if (proto.equals("cluster")) {
						XmlDoc.Element re = ae.element("resource");
						XmlDoc.Element ne = re.element("node");
						boolean useHttp = ne.booleanValue("http");
						String host = ne.value("host");
						int port = ne.intValue("port");
						boolean encrypt = ne.booleanValue("encrypt");
						String token = ne.value("token");
						long nodeTicket = ne.longValue("ticket");
						long offset = re.longValue("offset", 0);

						ResourceLocator rl = new ClusterResourceLocator(useHttp,
								encrypt, host, port, token, nodeTicket);
						pp = new ResourcePacket(1, type, rl, offset, size);
					} else {
						throw new IOException("Unsupported packet protocol: "
								+ proto);
					}
					pp.setId(id);
					pc.add(pp);
				}
			}
		}

		/**
		 * Handles each packet in message order, matching it with the next descriptor. A
		 * "service-response" packet is parsed and its contents added to result. A descriptor with
		 * a resource element hands the output to the client's receiveOutput for that protocol.
		 * Anything else is the next inline packet, which is copied to the Output.
		 */
		private void consumePackets(InMessage in, int nbOfPackets,
				Collection<XmlDoc.Element> aes, XmlDoc.Element result,
				Output output, XmlDoc.Element outputResult,
				AuxiliaryConnectionListener auxcl) throws Throwable {

			Iterator<XmlDoc.Element> it = aes == null ? null : aes.iterator();
			for (int i = 0; i < nbOfPackets; i++) {

				XmlDoc.Element ae = null;
				XmlDoc.Element re = null;
				XmlDoc.Element sre = null;

				if (it != null && it.hasNext()) {

					ae = it.next();
					String ptype = ae.value("@type");

					if (StringUtil.equals(ptype, "service-response")) {
						sre = nextPacketAsXML(in);
					} else {
						re = ae.element("resource");
					}
				}

				if (sre == null) {
					if (re == null) {
						copyNextPacketToOutput(in, ae, result, output);
					} else {
						_client.receiveOutput(re.value("@proto"), re, output,
								outputResult, auxcl);
					}
				} else {
					result.addAll(sre);
				}
			}
		}

		/**
		 * When the stream's length is unknown (-1), the size in the descriptor bounds it instead.
		 * A descriptor is required in that case.
		 */
		private void copyNextPacketToOutput(InMessage in, XmlDoc.Element ae,
				XmlDoc.Element re, Output output) throws Throwable {
			Packet ip = in.next();
			try {
				LongInputStream is = ip.stream();
				if (is.remaining() == -1) {
					// Try using information from the descriptors.
					if (ae == null) {
						throw new Exception(
								"Protocol error: result missing any/enough attachment descriptor nodes.");
					}
					long length = ae.longValue("size");
					if (length != -1) {
						is = new SizedInputStream(ip.stream(), length);
						is.setType(ip.type());
					}
				}
				// rollback becomes 1 only after progress begin() has run, so the error paths call
				// end() only when begin() actually happened.
				int rollback = 0;
				try {
					if (_progress != null) {
						_progress.begin(TASK_RECV, is.remaining());
					}
					rollback = 1;
					if (_progress != null) {
						is = new ProgressMonitoredInputStream(_progress, is,
								false);
					}
					// A consumer gets the stream together with the result element, and the packet
					// type is filled in if the stream has none.
					if (output instanceof OutputConsumer) {
						OutputConsumer go = (OutputConsumer) output;
						if (is.type() == null) {
							is.setType(ip.type());
						}
						go.consume(re, is);
					} else {
						output.copy(is, ip.type());
					}
					if (_progress != null) {
						_progress.end(TASK_RECV);
					}
				} catch (AbortedException abe) {
					/*
					 * If we catch an 'aborted' request, it may be that a close
					 * occurred. We should inform the ProgressMonitor.
					 */
					if (rollback > 0 && _progress != null) {
						_progress.end(TASK_RECV);
					}
					// An abort may mean the connection was closed while reading, so the connection
					// is closed here as well.
					close();
					throw abe;
				} catch (Throwable t) {
					// On other errors, the rest of this stream is drained within the limits, and
					// then the outer handler discards the remaining packets.
					discard(is, maxDiscardTimeInMilliseconds());
					if (rollback > 0 && _progress != null) {
						_progress.end(TASK_RECV);
					}
					throw t;
				}
			} catch (Throwable t) {
				discardPackets(in, maxDiscardTimeInMilliseconds());
				throw t;
			} finally {
				// If the packet cannot be drained within the time limit, the stream cannot be
				// realigned for later messages, so the connection is closed.
				if (!ip.discard(maxDiscardTimeInMilliseconds())) {
					close();
				}
			}
		}

		public ProgressMonitor progressMonitor() {
			return _progress;
		}

		/**
		 * Data above _maxDiscardSize is not read; the connection is closed instead. An unknown
		 * length (-1) is treated as unbounded. The data is read in 1 KiB chunks until the end, and
		 * the connection is closed if the time limit passes first or a read fails.
		 */
		private void discard(LongInputStream is,
				long maxDiscardTimeInMilliseconds) throws Throwable {
			long remaining = is.remaining();
			if (remaining > _maxDiscardSize) {
				close();
				return;
			}
			byte[] buf = new byte[1024];
			try {
				long t1 = SystemClock.currentTimeMillis();
				if (remaining == -1) {
					remaining = Long.MAX_VALUE;
				}
				while (remaining > 0) {
					int read = is.read(buf);
					if (read == -1) {
						return; // Input discarded.
					}
					remaining -= read;
					if (remaining > 0
							&& (SystemClock.currentTimeMillis() - t1) > maxDiscardTimeInMilliseconds) {
						close();
						return;
					}
				}
			} catch (Throwable e) {
				close();
			}
		}

		/**
		 * Attempt to discard whatever output is left.
		 * 
		 * @param in
		 *            The stream to discard.
		 * @return True if successful, false if the connection has been closed.
		 */
		private boolean discardPackets(InMessage in,
				long maxDiscardTimeInMilliseconds) throws Throwable {
			/*
			 * Read in packets in the input stream and discard them. Because of
			 * overlaid protocols, the number of packets may be indeterminate.
			 */
			try {
				// One time budget covers every remaining packet. With the default 1000 ms budget,
				// if the first packet takes 700 ms, the next gets at most 300 ms; when the budget
				// runs out, the connection is closed and false is returned.
				long t1 = System.currentTimeMillis();
				while (true) {
					if (!in.hasNext()) {
						return true;
					}
					long remainingTime = maxDiscardTimeInMilliseconds
							- (System.currentTimeMillis() - t1);
					if (remainingTime <= 0) {
						close();
						return false;
					}
					Packet ip = in.next();
					if (!ip.discard(remainingTime)) {
						close();
						return false;
					}
				}
			} catch (Throwable t) {
				close();
			}
			return true;
		}

		/**
		 * Task ids passed to ProgressMonitor begin/end; the receive path uses TASK_RECV.
		 */
		public static final int TASK_SEND = 1;
		public static final int TASK_RECV = 2;

		private static final Locale DEFAULT_LOCALE = Locale.US;
		
		private ServerClient _client;
		private String _session;
		/**
		 * Static, so it is shared by every Connection and set by whichever logon succeeds last.
		 */
		private static Locale _locale;
		private long _sid;
		private int _timeout = -1;
		/**
		 * -1 means no request has been timed yet; the first keep-alive check only records the
		 * time.
		 */
		private long _lastSendTime = -1;
		private List<Listener> _listeners = null;
		private XmlStringWriter _xmlw;
		/**
		 * Lock used when the session and authentication details are changed or read together, in
		 * doConnect, disconnect, duplicate and userId.
		 */
		private Object _creds = new Object();
		private AuthenticationDetails _authenticationDetails;
		private boolean _compressXML;
		private ProgressMonitor _progress;
		private int _rc;
		private boolean _checkingReachable = false;
		/**
		 * Copied from the static defaults when the connection is created.
		 */
		private int _recvTimeout = ServerClient.receiveTimeout();
		private long _maxDiscardTimeInMilliseconds = ServerClient
		.maxDiscardTimeInMilliseconds();
		private long _maxDiscardSize = ServerClient.maxDiscardSize();
		private SecureContext _sctx;

	}

	/*
	 * Exception thrown when an exception occurs at the server.
	 */
	public static class ExServer extends Exception implements RemoteException {

		private static final long serialVersionUID = 6072423075819068753L;

		/**
		 * The message takes the form "executing svc: [type]: message", and the type or message
		 * part is left out when it is null.
		 */
		public ExServer(String svc, String type, Collection<String> stypes, String message,
				XmlDoc.Element state, String stack, ExServer cause) {
			super(createMessage(svc, type, message));
			_svc = svc;
			_type = type;
			_stypes = stypes;
			_stack = stack;
			_msg = message;
			_state = state;
			_cause = cause;
		}

		public String service()
		{
			return _svc;
		}
		@Override
		public String type() {
			return _type;
		}

		@Override
		public Collection<String> superTypes() {
			return _stypes;
		}

		@Override
		public String stack() {
			return _stack;
		}

		@Override
		public String message() {
			return _msg;
		}

		@Override
		public XmlDoc.Element state() {
			return _state;
		}

		/**
		 * True if the type, or any of the super types the server reported, equals the given name,
		 * ignoring case.
		 */
		public boolean isA(String type) {
			if (_type.equalsIgnoreCase(type))
				return true;
			if (_stypes != null) {
				for (String s : _stypes) {
					if (s.equalsIgnoreCase(type))
						return true;
				}
			}
			return false;
		}

		@Override
		public ExServer cause() {
			return _cause;
		}

		private static String createMessage(String svc, String type, String message) {

			String msg = "executing " + svc;
			if (type != null) {
				msg += ": [" + type + "]";
			}
			if (message != null) {
				msg += ": " + message;
			}
			return msg;
		}

		/**
		 * Also searches the cause chain recursively, so a match anywhere in the chain counts.
		 */
		public boolean isOrCausedBy(String ex) {
			if (isA(ex)) {
				return true;
			}
			if (_cause != null && _cause.isOrCausedBy(ex)) {
				return true;
			}
			return false;
		}

		private String _svc;
		private String _type;
		private Collection<String> _stypes;
		private String _stack;
		private String _msg;
		private XmlDoc.Element _state;
		private ExServer _cause;
	}

	public static class ExInputMismatch extends Exception {
		private static final long serialVersionUID = -6308816105086955647L;

		/**
		 * range gives "2" when min equals max, and "1 to 3" otherwise.
		 */
		public ExInputMismatch(String service, int min, int max, int found) {
			super("Service " + service + " expects " + range(min, max)
					+ " input(s). " + String.valueOf(found)
					+ " input(s) supplied.");
		}

		private static String range(int min, int max) {
			if (min == max) {
				return String.valueOf(min);
			} else {
				return String.valueOf(min) + " to " + String.valueOf(max);
			}
		}
	}

	public static class ExServiceNotFound extends Exception {

		private static final long serialVersionUID = -3434334111751009946L;

		public ExServiceNotFound(String service) {
			super("There is no service '" + service + "'");
		}
	}

	public static class ExOutputMismatch extends Exception {
		private static final long serialVersionUID = -253460693212272187L;

		/**
		 * Used when no output was expected: found is the number of data outputs that arrived, and
		 * expected is 0.
		 */
		public ExOutputMismatch(String service, int found, int expected) {

			super("Service " + service + " returned " + String.valueOf(found)
					+ " output(s) when expected " + String.valueOf(expected));

		}

		public ExOutputMismatch(String service, int min, int max, int found) {

			super("Service " + service + " returned " + String.valueOf(found)
					+ " output(s) when expected " + range(min, max));

		}

		private static String range(int min, int max) {
			if (min == max) {
				return String.valueOf(min);
			} else {
				return String.valueOf(min) + " to " + String.valueOf(max);
			}
		}

	}

	public static class ExUnregisteredType extends Exception {

		private static final long serialVersionUID = 3924136396356432295L;

		public ExUnregisteredType(String type) {
			super("The data type '" + type + "' has not be registered");
		}
	}

	public static class ExUntypedInputPacket extends Exception {

		private static final long serialVersionUID = -5636835376232137033L;

		public ExUntypedInputPacket() {
			super("Input packets must have the type set.");
		}
	}

	public static class ExSessionInvalid extends Exception {

		private static final long serialVersionUID = -6264928819215476966L;

		/**
		 * The SERVER_EXCEPTION strings in these classes are the server-side type names that
		 * executeNoPreSend compares with ExServer.type().
		 */
		public static final String SERVER_EXCEPTION = "arc.mf.server.Session$ExSessionInvalid";

		public ExSessionInvalid() {
			super("Session is invalid or timed out.");
		}
	}

	public static class ExAuthenticationFailure extends Exception {

		private static final long serialVersionUID = -8336232285755596554L;

		public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailure";

		public ExAuthenticationFailure() {
			super("Authentication failure - invalid credentials.");
		}
	}

	public static class ExAuthenticationFailureLocked extends Exception {

		private static final long serialVersionUID = -371974204473649906L;

		public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailureLocked";

		public ExAuthenticationFailureLocked() {
			super("Authentication failure - account locked.");
		}
	}

	public static class ExAuthenticationPasswordExpired extends Exception {

		private static final long serialVersionUID = -3665409647638414233L;

		public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExPasswordExpired";

		public ExAuthenticationPasswordExpired() {
			super("Authentication failure - password expired.");
		}
	}

	public static class ExAuthenticationFailureAttemptsRemain extends Exception {

		private static final long serialVersionUID = -6590079987556122511L;

		public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailureAttemptsRemain";

		private int _attempts = 0;

		public ExAuthenticationFailureAttemptsRemain(int attempts) {
			super("Authentication failure - " + attempts + " attempts remaining.");
			_attempts = attempts;
		}
		
		public int attemptsRemaining()
		{
			return _attempts;
		}
	}

	public static class ExAuthenticationFailureZeroAttemptsRemain extends Exception {

		private static final long serialVersionUID = -2577832329776907836L;

		public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExZeroFailureAttemptsRemain";

		public ExAuthenticationFailureZeroAttemptsRemain() {
			super("Authentication failure - account has been locked.");
		}
	}

	public static class ExNotAuthorized extends Exception {

		private static final long serialVersionUID = -3129889968520091877L;

		public static final String ACTOR_EXCEPTION = "arc.mf.server.Actor$ExNotAuthorized";
		public static final String EXCEPTION = "arc.exception.ExNotAuthorized";

		public ExNotAuthorized(String msg) {
			super(msg);
		}
	}

	private static class ExNoLicence extends Exception {

		private static final long serialVersionUID = 621985334854762650L;

		public static final String SERVER_EXCEPTION = "arc.mf.licence.Licence$ExNoLicence";

		public ExNoLicence() {
			super("There are no licences available for this application.");
		}

		public ExNoLicence(String m) {
			super(m);
		}
	}

	public static class ExNotConnected extends Exception {

		private static final long serialVersionUID = -2644524253163747564L;

		public ExNotConnected() {
			super(
					"Attempt to perform an operation on a connection that is not yet connected.");
		}
	}
	
	public static class ExLoginIdentityFailure extends Exception {

		public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExLoginIdentityFailure";

		private static final long serialVersionUID = -8439157690160498900L;

		public ExLoginIdentityFailure() {
			super("Authentication Failure - Login Identity type not supported by the domain");
		}
	}

	/**
	 * Global setting; once set, doConnect writes the signature into every later logon request.
	 */
	public static void setApplicationSignature(ApplicationSignature s) {
		_sig = s;
	}

	public static ApplicationSignature applicationSignature() {
		return _sig;
	}

	/**
	 * On by default; FileInput then guesses a MIME type from each file name.
	 */
	public static boolean autoTypeFiles() {
		return _autoTypeFiles;
	}

	public static void setAutoTypeFiles(boolean autoType) {
		_autoTypeFiles = autoType;
	}

	/**
	 * A pooled client opens its connections through a connection pool that starts with no security
	 * context.
	 */
	public ServerClient(String host, boolean pooled) {
		_host = host;
		if (pooled) {
			_pool = new ServerConnectionPool(this, null);
		} else {
			_pool = null;
		}
	}

	/**
	 * Total number of send attempts per request, not the number of extra retries.
	 */
	public int maxNumberOfRetryAttempts() {
		return _maxNumberOfRetryAttempts;
	}

	public void setMaxNumberOfRetryAttempts(int nb) {
		_maxNumberOfRetryAttempts = nb;
	}

	public long retryWaitTime() {
		return _retryWaitTime;
	}

	public void setRetryWaitTime(long waitTime) {
		_retryWaitTime = waitTime;
	}

	/**
	 * Static and shared by every client; it is sent as sgen in plain requests and passed to status
	 * monitors and sequence listeners.
	 */
	public static synchronized int sequenceGenerator() {
		return _sequenceGenerator;
	}

	public static synchronized void setSequenceGenerator(int gen) {
		_sequenceGenerator = gen;
	}

	/**
	 * Returns the current value and then increments it, so the first request gets 1.
	 */
	private static synchronized long nextSequenceId() {
		return _sequenceId++;
	}

	public String host() {
		return _host;
	}

	/**
	 * Answer if session pooling is used for this server client. Session pooling
	 * is a means by which a reusable session can be re-used for different
	 * communication connections (not simultaneously, that is sequentially).
	 * 
	 * @return True if session pooling is used, false otherwise.
	 */
	public static synchronized boolean usingSessionPooling() {
		// Pooling is on unless it has been disabled, because the cache map is created at class
		// initialisation.
		if (_sids == null) {
			return false;
		}
		return true;
	}

	/**
	 * Enable sessions pooling which will allow the server to re-use session
	 * identifiers obtained from logon when the same credentials are presented.
	 * 
	 * @param enabled
	 *            True to enable and false otherwise.
	 */
	public static synchronized void setSessionPooling(boolean enabled) {
		// Enabling keeps any cached sessions, while disabling throws the whole cache away.
		if (enabled) {
			if (_sids == null) {
				_sids = new HashMap<String, String>(1);
			}
		} else {
			_sids = null;
		}
	}

	/**
	 * Get the session id from the pool, if present, using the specified key.
	 * 
	 * @param skey
	 *            The key (generated from credentials and apps).
	 * @return The session to be reused, or null.
	 */
	private static synchronized String getSessionFromCache(
			String skey) {
		if (_sids == null) {
			return null;
		}
		return _sids.get(skey);
	}

	/**
	 * Put the credentials into the session cache and make the specified session
	 * available for re-use (e.g. after the session is created).
	 * 
	 * @param skey
	 *            The key to be used to identify the session.
	 * @param session
	 *            The session to be reused.
	 */
	private static synchronized void putSessionIntoCache(String skey,
			String session) {
		if (_sids == null) {
			return;
		}
		_sids.put(skey, session);
	}

	/**
	 * Remove the session from the pool.
	 * 
	 * @param session
	 *            The session to remove.
	 */
	private static synchronized void clearSessionFromCache(String session) {
		// Searches by value, not by key, and removes only the first entry holding that session.
		if (_sids == null) {
			return;
		}
		Iterator<String> it = _sids.values().iterator();
		while (it.hasNext()) {
			String sid = it.next();
			if (sid.equals(session)) {
				it.remove();
				break;
			}
		}
	}

	public void setConnectionPooling(boolean enabled) {
		setConnectionPooling(enabled, null);
	}

	/**
	 * Enabling creates the pool or gives the existing pool the new context. Disabling shuts the
	 * pool down, ignores shutdown errors and drops it.
	 */
	public synchronized void setConnectionPooling(boolean enabled,
			SecureContext ctx) {
		if (enabled) {
			if (_pool == null) {
				_pool = new ServerConnectionPool(this, ctx);
			} else {
				_pool.setSecurityContext(ctx);
			}
		} else {
			if (_pool != null) {
				try {
					_pool.shutdown();
				} catch (Throwable t) {
				}
			}
			_pool = null;
		}
	}

	public boolean usingConnectionPooling() {
		if (_pool == null) {
			return false;
		}
		return true;
	}

	public static synchronized void setProtocolHandler(String protocol,
			ProtocolHandler handler) {
		_protoHandlers.put(protocol, handler);
	}

	public static synchronized ProtocolHandler protocolHandler(String protocol) {
		return _protoHandlers.get(protocol);
	}

	/**
	 * Open a new connection to the server host used to initialize this
	 * {@link ServerClient}.
	 * 
	 * @return A new connection to the server.
	 * @throws Throwable
	 */

	public Connection open() throws Throwable {
		// Uses the pool when connection pooling is on, and otherwise asks the subclass for a new
		// connection.
		Connection c;
		if (_pool == null) {
			c = createConnection();
		} else {
			c = _pool.createConnection();
		}
		return c;
	}

	/*
	 * Interpret the input as containing a protocol (determined by finding ":"),
	 * if any. The 'null' protocol and registered protocol handlers are
	 * handled here; otherwise the input is interpreted as a URL.
	 */
	public static Input createInputFromURL(String path) throws Throwable {
		return createInputFromURL(path, null);
	}

	public static Input createInputFromURL(String url, Object addInfo)
			throws Throwable {
		// The prefix is the text before the first ':'. "null", in any case, gives a zero-filled
		// input; a registered handler is used next; anything else, including a path with no ':',
		// is opened as a URL.
		int idx = url.indexOf(":");
		if (idx != -1) {
			String proto = url.substring(0, idx);
			if (proto.equalsIgnoreCase("null")) {
				return createNullInput(url, addInfo);
			}
			ProtocolHandler ph = protocolHandler(proto);
			if (ph != null) {
				return ph.createInput(url, addInfo);
			}
		}
		/*
		 * If no protocol handler applies, then allow the URL
		 * technology to resolve the references. In this way, we need not
		 * discriminate over valid http and file path urls.
		 */
		return new UrlInput(url);
	}

	/*
	 * Parse the URL (including the protocol 'null:').
	 */
	private static NullInput createNullInput(String url, Object addInfo)
			throws Throwable {
		/*
		 * Find the trailing size.
		 */
		int idx = url.lastIndexOf(':');
		if (idx == -1) {
			throw new Exception("Expected size (in bytes) for "
					+ "null input. E.g. for 100 bytes, " + "null:100B");
		}

		// The size is the text after the last ':', so "null:100B" gives "100B", which is converted
		// to a byte count.
		String size = url.substring(idx + 1);
		return new NullInput(DataSize.stringToBytes(size));

	}

	public static Input createInputFromURL(URL url) throws Throwable {
		return createInputFromURL(url, null);
	}

	public static Input createInputFromURL(URL url, Object addInfo)
			throws Throwable {
		// A handler registered for the URL's protocol gets the full URL string; otherwise the URL
		// is opened directly.
		String proto = url.getProtocol();
		if (proto != null) {
			ProtocolHandler ph = protocolHandler(proto);
			if (ph != null) {
				return ph.createInput(url.toString(), null);
			}
		}
		/*
		 * If no protocol handler applies, then allow the URL
		 * technology to resolve the references. In this way, we need not
		 * discriminate over valid http and file path urls.
		 */
		return new UrlInput(url);

	}

	public static Output createOutputFromURL(String url) throws Throwable {
		return createOutputFromURL(url, null);
	}

	public static Output createOutputFromURL(String url, Object addInfo)
			throws Throwable {
		// The prefix is the text before the first ':'. A registered handler takes priority; then
		// "file" writes to the path, "null" drops the data, and any other prefix is rejected.
		// Without a ':', the handler registered for "file" is used if there is one, otherwise a
		// plain file output.
		int idx = url.indexOf(':');
		if (idx != -1) {
			String proto = url.substring(0, idx);
			ProtocolHandler ph = protocolHandler(proto);
			if (ph != null) {
				return ph.createOutput(url, addInfo);
			} else if (proto == null) {
				return new FileOutput(new File(url));
			} else if (proto.equals(PROTO_FILE)) {
				// 5 is the length of "file:".
				String path = url.substring(5);
				idx = path.indexOf(':');
				if (idx == -1) {
					return new FileOutput(new File(path));
				} else {
					/*
					 * Cope with unix/win dual platform environment.
					 */
					if (path.startsWith("/")) {
						// When the path contains another ':', such as a drive letter, the leading
						// '/' is removed: "file:/C:/out/a.bin" becomes "C:/out/a.bin", while
						// "file:/tmp/a.bin" keeps "/tmp/a.bin".
						path = path.substring(1);
					}
					return new FileOutput(new File(path));
				}
			} else if (proto.equals("null")) {
				return new NullOutput();
			} else {
				throw new Exception("Cannot create output from protocol: "
						+ proto);
			}
		}

		ProtocolHandler ph = protocolHandler(PROTO_FILE);
		if (ph != null) {
			return ph.createOutput(url, addInfo);
		}
		return new FileOutput(new File(url));
	}

	public static Output createDecompressOutputFromURL(String url)
			throws Throwable {
		return createDecompressOutputFromURL(url, true, false);
	}

	public static Output createDecompressOutputFromURL(String url,
			boolean overwrite, boolean readOnly) throws Throwable {
		// Only a plain directory path or a "file:" URL is accepted, using the same drive-letter
		// handling as createOutputFromURL.
		int idx = url.indexOf(':');
		if (idx == -1) {
			return new DecompressFileOutput(new File(url), overwrite, readOnly);
		} else {
			String proto = url.substring(0, idx);
			if (proto.equals(PROTO_FILE)) {
				String path = url.substring(5);
				idx = path.indexOf(':');
				if (idx == -1) {
					return new DecompressFileOutput(new File(path), overwrite,
							readOnly);
				} else {
					/*
					 * Cope with unix/win dual platform environment.
					 */
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					return new DecompressFileOutput(new File(path), overwrite,
							readOnly);
				}
			} else {
				throw new Exception(
						"Cannot create decompress output from protocol. "
								+ "Expected file protocol, found: "
								+ proto);
			}
		}
	}

	public static boolean checkPreconditions() {
		return _checkPreconditions;
	}

	public static void setCheckPreconditions(boolean check) {
		_checkPreconditions = check;
	}

	protected abstract Connection createConnection() throws Throwable;

	public Output createOutput() {
		return null;
	}

	public void discard() {
		if (_pool != null) {
			try {
				_pool.shutdown();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * null means no output-protocol elements are sent, so every output arrives inline.
	 */
	protected List<String> supportedOutputProtocols() {
		return null;
	}

	/**
	 * Ticket returned for an input sent ahead of its request; a ticket of 0 means the input was
	 * not sent and has to go inline.
	 */
	protected static class SentInput {

		public SentInput(long ticket, Long checkSum) {
			_ticket = ticket;
			_checkSum = checkSum;
		}

		public long ticket() {
			return _ticket;
		}

		public boolean haveCheckSum() {
			if (_checkSum == null) {
				return false;
			}
			return true;
		}

		public Long checkSum() {
			return _checkSum;
		}

		private long _ticket;
		private Long _checkSum;
	}

	/**
	 * The base client sends nothing ahead and returns null, so executePreSendInputs falls back to
	 * sending the inputs inline.
	 */
	protected List<SentInput> sendInputs(Connection cxn, List<Input> inputs,
			AuxiliaryConnectionListener auxcl) throws Throwable {
		return null;
	}

	protected List<SentInput> sendInputs(Connection cxn, List<Input> inputs)
			throws Throwable {
		return sendInputs(cxn, inputs, null);
	}

	protected void receiveOutput(String protocol, XmlDoc.Element pe,
			Output output, AuxiliaryConnectionListener auxcl) throws Throwable {
		receiveOutput(protocol, pe, output, null, auxcl);
	}

	/**
	 * The base client knows no protocol and always fails; a subclass that advertises output
	 * protocols must override this.
	 */
	protected void receiveOutput(String protocol, XmlDoc.Element pe,
			Output output, XmlDoc.Element outputResult,
			AuxiliaryConnectionListener auxcl) throws Throwable {
		throw new AssertionError("Unknown output protocol: " + protocol);
	}

	protected void receiveOutput(String protocol, XmlDoc.Element pe,
			Output output) throws Throwable {
		receiveOutput(protocol, pe, output, null);
	}

	public static int receiveTimeout() {
		return _recvTimeout;
	}

	/**
	 * Although this is an instance method, it changes the static default, so it affects every
	 * Connection created afterwards by any client.
	 */
	public void setReceiveTimeout(int timeoutInMilliSeconds) {
		_recvTimeout = timeoutInMilliSeconds;
	}

	public static long maxDiscardSize() {
		return _maxDiscardSize;
	}

	public static long maxDiscardTimeInMilliseconds() {
		return _maxDiscardTimeInMilliseconds;
	}

	public static void setMaxDiscardSize(long maxDiscardSize) {
		_maxDiscardSize = maxDiscardSize;
	}

	public static void setMaxDiscardTime(long maxDiscardTime) {
		_maxDiscardTimeInMilliseconds = maxDiscardTime;
	}

	/**
	 * Consume the next packet of the output message 'om' to the specified
	 * output 'out'. Closing of the input stream is *not* performed here.
	 * 
	 * @param re
	 *            The result element passed to an {@link OutputConsumer}.
	 * @param om
	 *            The output message.
	 * @param out
	 *            The output handler to which the next packet is to be consumed.
	 * @exception Throwable
	 *                An exception/error occured.
	 */

	public static void consumeNextOutput(XmlDoc.Element re, OutMessage om, Output out)
			throws Throwable {
		// Does nothing when the message has no more packets. A consumer gets the packet stream
		// through consume, and any other Output gets copy with the stream's type.
		if (om.hasNext()) {
			Packet op = om.next();
			if (out instanceof OutputConsumer) {
				OutputConsumer oc = (OutputConsumer) out;
				oc.consume(re, op.stream());
			} else {
				out.copy(op.stream(), op.stream().type());
			}
		}
	}

	/**
	 * False for anything that is not an ExServer; otherwise the whole cause chain is searched.
	 */
	public static boolean isServerExceptionCausedBy(Throwable se, String ex) {
		if (se instanceof ExServer) {
			ExServer sse = (ExServer) se;
			if (sse.isOrCausedBy(ex)) {
				return true;
			}
		}
		return false;
	}

	private int _maxNumberOfRetryAttempts = DEFAULT_NB_RETRIES;
	private long _retryWaitTime = DEFAULT_RETRY_WAIT_TIME;

	private static int _sequenceGenerator = 0;
	private static long _sequenceId = 1;
	private static int _recvTimeout = DEFAULT_RECV_TIMEOUT;
	private static long _maxDiscardTimeInMilliseconds = DEFAULT_DISCARD_TIMEOUT; // 1
	// second.
	private static long _maxDiscardSize = DEFAULT_DISCARD_MAX_SIZE;

	private static boolean _autoTypeFiles = true;

	private String _host;
	/**
	 * volatile because open() reads it without a lock while setConnectionPooling replaces it under
	 * the instance lock.
	 */
	private volatile ServerConnectionPool _pool;

	/**
	 * Registered per URL prefix with setProtocolHandler, and used by the createInputFromURL and
	 * createOutputFromURL factories.
	 */
	public interface ProtocolHandler {
		public Input createInput(String url, Object addInfo) throws Throwable;

		public Output createOutput(String url, Object addInfo) throws Throwable;
	}

	/**
	 * Interface for service outputs.
	 * 
	 */
	public interface Output {
		/**
		 * Get the minimum number of outputs that this output handler expects.
		 * If a service returns fewer than expected, an
		 * {@link ExOutputMismatch} error will be raised and the service
		 * outputs discarded.
		 * 
		 * @return The minimum number of outputs to be expected.
		 */
		public int min();

		/**
		 * Get the maximum number of outputs that this output handler accepts.
		 * If a service returns more than expected, an
		 * {@link ExOutputMismatch} error will be raised and the service
		 * outputs discarded.
		 * 
		 * @return The maximum number of outputs to be expected.
		 */
		public int max();

		/**
		 * Informs the output consumer of the number of outputs that will be
		 * invoked (via subsequent calls to {@link #copy} or {@link #stream}.
		 * 
		 * @param nb
		 *            The actual number of outputs. This is guaranteed to be
		 *            such that <code>min() &lt;= nb &lt;= max()</code>.
		 */
		public void setNbOutputs(int nb);

		/**
		 * Copy data from the Input to this consumer. After all outputs have
		 * been consumed, the result of the service execution is returned as
		 * normal. If errors occur here, the service method will fail with the
		 * corresponding (or related) exception.
		 * 
		 * @param in
		 *            The stream from which the input is present to be copied
		 *            to this output consumer.
		 * @param type
		 *            The type of data being copied.
		 * @exception Throwable
		 *                An exception/error occured.
		 */
		public void copy(LongInputStream in, String type) throws Throwable;

		/**
		 * Returns an input stream from which the output can be read, or null if
		 * this mechanism does not provide a means of getting hold of an input
		 * stream.
		 */
		public LongInputStream stream() throws Throwable;

		/**
		 * Informs that no more inputs are expected.
		 */
		public void close() throws Throwable;
	}
}
