package arc.utils;

public class BitUtil {

	/**
	 * Are all the bits of the mask set in the flags?
	 */
	public static boolean isSet(byte flags, byte mask) {
		return ((flags & mask) == mask);
	}

	/**
	 * The flags with the bits of the mask set (on) or cleared (off).
	 */
	public static byte setOrUnset(byte flags, byte mask, boolean on) {
		if (on) {
			return ((byte) (flags | mask));
		}
		return ((byte) (flags & ~mask));
	}

}
