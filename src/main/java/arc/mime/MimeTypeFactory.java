/*
 * Registers a fixed set of MIME types with their file extensions when the class loads. Names are
 * looked up in _types and extensions in _byExt. All access goes through static synchronized
 * methods, so the two maps are read and changed under the class lock.
 */
package arc.mime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of known MIME types, with a table from file extensions to types.
 */
public class MimeTypeFactory {

	/**
	 * A known MIME type, with its extensions (the default first).
	 */
	private static class KnownMimeType extends NamedMimeType {
		/**
		 * The order given to register is kept, so the first extension is the default; for example,
		 * "jpg" for image/jpeg.
		 */
		private List<String> _exts;

		private KnownMimeType(String name, List<String> exts) {
			super(name);
			_exts = exts;
		}

		@Override
		public String defaultExtension() {
			return (_exts.isEmpty() ? null : _exts.get(0));
		}

		@Override
		public List<String> extensions() {
			return (_exts);
		}
	}

	private static final Map<String, MimeType> _types = new HashMap<String, MimeType>();
	/**
	 * Several types may share one extension. Each list keeps the types in registration order.
	 */
	private static final Map<String, List<MimeType>> _byExt = new HashMap<String, List<MimeType>>();

	static {
		register("application/arc-archive", "aar", "aear");
		register("application/zip", "zip", "zear");
		register("application/java-archive", "jar");
		register("application/x-tar", "tar");
		register("application/x-gtar", "tar.gz", "tgz");
		register("application/x-gzip", "gz");
		register("application/x-bzip2", "bz2");
		register("application/x-iso9660-image", "iso");
		register("application/pdf", "pdf");
		register("application/json", "json");
		register("text/plain", "txt", "text", "log");
		register("text/xml", "xml");
		register("text/html", "html", "htm");
		register("text/csv", "csv");
		register("image/jpeg", "jpg", "jpeg");
		register("image/png", "png");
		register("image/gif", "gif");
		register("image/tiff", "tif", "tiff");
		register("audio/mpeg", "mp3");
		register("video/mp4", "mp4");
		// Has no extensions, so its defaultExtension is null and it never appears in _byExt.
		register(MimeType.CONTENT_UNKNOWN);
		register(MimeType.BINARY_UNKNOWN, "bin");
	}

	private static synchronized void register(String name, String... exts) {
		// The extensions are copied as given, so keys are looked up exactly as registered. Every
		// key registered here is lower case, as typesForExtension expects.
		List<String> el = new ArrayList<String>(exts.length);
		for (String e : exts) {
			el.add(e);
		}
		MimeType t = new KnownMimeType(name, el);
		_types.put(name, t);
		for (String e : el) {
			List<MimeType> ts = _byExt.get(e);
			if (ts == null) {
				ts = new ArrayList<MimeType>(1);
				_byExt.put(e, ts);
			}
			ts.add(t);
		}
	}

	/**
	 * The registered type of that name, or else a (named) type made for it.
	 */
	public static synchronized MimeType autoCreate(String name) {
		MimeType t = _types.get(name);
		if (t != null) {
			return (t);
		}
		// Unregistered types are not stored, so each call for the same unknown name returns a new
		// object.
		return (new NamedMimeType(name));
	}

	/**
	 * The types with that extension (ignoring case), or null when none.
	 */
	public static synchronized Collection<? extends MimeType> typesForExtension(String ext) throws Throwable {
		if (ext == null) {
			return (null);
		}
		// Only the query is lower-cased. For example, "JPG" finds the "jpg" entry, and "tar.gz" is
		// one key including its dot.
		List<MimeType> ts = _byExt.get(ext.toLowerCase());
		// A copy is returned, so callers cannot change the shared table.
		return (ts == null ? null : new ArrayList<MimeType>(ts));
	}

}
