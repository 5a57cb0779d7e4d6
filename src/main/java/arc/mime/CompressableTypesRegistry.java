/*
 * Classifies MIME types by whether compressing their data is likely to help. Null and the unknown
 * content types give UNKNOWN.
 */
package arc.mime;

import arc.dtype.Fuzzy;

/**
 * Is data of a MIME type worth compressing? Types that are compressed already are not; text is;
 * unknown content may be.
 */
public class CompressableTypesRegistry {

	private static final String[] COMPRESSED = { "application/zip", "application/x-zip", "application/x-zip-compressed",
			"application/java-archive", "application/jar", "application/x-jar", "application/x-gzip",
			"application/x-gtar", "application/x-tar-gz", "application/x-compressed-tar", "application/x-bzip2",
			"image/jpeg", "image/png", "image/gif", "audio/mpeg", "video/mp4", "video/mpeg" };

	private static final String[] COMPRESSABLE = { "text", "application/xml", "application/json",
			"application/x-tar", "application/pdf", "image/tiff", "image/bmp" };

	public static Fuzzy compressable(MimeType type) {
		if (type == null || MimeType.equals(type, MimeType.CONTENT_UNKNOWN)
				|| MimeType.equals(type, MimeType.BINARY_UNKNOWN)) {
			return (Fuzzy.UNKNOWN);
		}
		// Names from typeNames are tried in order. For each name, COMPRESSED is checked before
		// COMPRESSABLE, so a name on both lists gives NO. The first name that matches either list
		// decides the answer.
		for (String n : NamedMimeType.typeNames(type.name())) {
			for (String c : COMPRESSED) {
				if (c.equalsIgnoreCase(n)) {
					return (Fuzzy.NO);
				}
			}
			for (String c : COMPRESSABLE) {
				if (c.equalsIgnoreCase(n)) {
					return (Fuzzy.YES);
				}
			}
		}
		// None of the names matched either list.
		return (Fuzzy.MAYBE);
	}

}
