package arc.utils;

/**
 * Base64 encoding, on java.util.Base64.
 */
public class Base64 {

	private static final byte[] LINE_END = { '\n' };

	/**
	 * Encodes on one line.
	 */
	public static String encodeBytes(byte[] b) {
		return (encodeBytes(b, false));
	}

	/**
	 * Encodes, breaking the text into lines of 64 characters (as PEM does) when breakLines is
	 * true.
	 */
	public static String encodeBytes(byte[] b, boolean breakLines) {
		if (breakLines) {
			return (java.util.Base64.getMimeEncoder(64, LINE_END).encodeToString(b));
		}
		return (java.util.Base64.getEncoder().encodeToString(b));
	}

}
