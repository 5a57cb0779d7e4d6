package arc.http;

/**
 * The content encodings a client may accept (Accept-Encoding).
 */
public enum HttpCompression {
	/**
	 * Ordinals follow declaration order, so reordering changes ordinal() and compareTo.
	 */
	GZIP, DEFLATE;
}
