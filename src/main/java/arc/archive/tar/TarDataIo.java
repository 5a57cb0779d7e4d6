package arc.archive.tar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Encodes and decodes the fixed-width fields of a tar header: NUL-terminated text, octal numbers
 * and (GNU) base-256 numbers.
 */
public final class TarDataIo {

	private TarDataIo() {
	}

	/**
	 * Text up to the first NUL (or the end of the field), decoded with the given charset; null
	 * when the field is empty.
	 */
	public static String parseNullTerminatedString(byte[] b, int off, int len, Charset cs) {
		int end = off;
		while (end < off + len && b[end] != 0)
			end++;
		// An empty field, whose first byte is NUL, gives null rather than "".
		if (end == off)
			return (null);
		// A null charset means the header's default decoding charset.
		return (new String(b, off, end - off, (cs == null) ? TarFileHeader.DEFAULT_DECODING_CHARSET : cs));
	}

	public static String parseNullTerminatedString(byte[] b, int off, int len) {
		return (parseNullTerminatedString(b, off, len, null));
	}

	public static Integer parseOctalInteger(byte[] b, int off, int len) throws IOException {
		Long v = parseOctalLong(b, off, len);
		// Values outside the int range keep only their low 32 bits.
		return ((v == null) ? null : Integer.valueOf(v.intValue()));
	}

	/**
	 * Octal digits, with leading spaces and trailing NULs or spaces ignored; null when the field
	 * holds no digit.
	 */
	public static Long parseOctalLong(byte[] b, int off, int len) throws IOException {
		int i = off;
		int end = off + len;
		while (i < end && b[i] == ' ')
			i++;
		// A field of only spaces, or spaces then NUL, has no value.
		if (i == end || b[i] == 0)
			return (null);
		long v = 0;
		// Parsing stops at the first NUL or space. For example, "0000644 \0" gives 420.
		for (; i < end && b[i] != 0 && b[i] != ' '; i++) {
			if (b[i] < '0' || b[i] > '7')
				throw new IOException("Invalid octal digit in TAR header: '" + (char) b[i] + "'");
			v = (v << 3) + (b[i] - '0');
		}
		return (v);
	}

	/**
	 * Octal, or base-256 (big-endian, two's complement) when the high bit of the first byte is
	 * set.
	 */
	public static Long parseOctalOrBinaryLong(byte[] b, int off, int len) throws IOException {
		if ((b[off] & 0x80) == 0)
			return (parseOctalLong(b, off, len));
		// After the marker bit, bit 0x40 is the sign. The value starts from all ones so that a
		// negative number is sign-extended.
		long v = (b[off] & 0x40) != 0 ? -1L : 0L;
		// For example, 0x80 followed by bytes 00 … 01 00 gives 256.
		v = (v << 7) | (b[off] & 0x7f);
		for (int i = off + 1; i < off + len; i++)
			v = (v << 8) | (b[i] & 0xff);
		return (v);
	}

	public static Date parseUnixDate(byte[] b, int off, int len) throws IOException {
		Long secs = parseOctalOrBinaryLong(b, off, len);
		// Seconds are turned into milliseconds.
		return ((secs == null) ? null : new Date(secs * 1000));
	}

	/**
	 * Writes the text and a NUL terminator when there is room for one. Returns false, writing
	 * nothing, when the text does not fit in the field. A null string writes nothing.
	 */
	public static boolean writeNullTerminatedString(String s, byte[] b, int off, int len) {
		if (s == null)
			return (true);
		byte[] sb = s.getBytes(TarFileHeader.DEFAULT_ENCODING_CHARSET);
		// The fit is checked in encoded bytes, not characters.
		if (sb.length > len)
			return (false);
		System.arraycopy(sb, 0, b, off, sb.length);
		// Text that fills the field exactly gets no NUL. Parsing accepts this because it stops at
		// the field length.
		if (sb.length < len)
			b[off + sb.length] = 0;
		return (true);
	}

	/**
	 * Zero-padded octal followed by a space and a NUL.
	 */
	public static void writeOctalInteger(int v, byte[] b, int off, int len) {
		// Uses len - 2 digits. For len 8 and value 420 the field is "000644 \0".
		writeOctal(v, b, off, len - 2);
		b[off + len - 2] = ' ';
		b[off + len - 1] = 0;
	}

	/**
	 * Zero-padded octal followed by a NUL when the value fits in len - 1 digits, otherwise
	 * base-256 with the high bit of the first byte set.
	 */
	public static void writeLongOctalOrBinaryBytes(long v, byte[] b, int off, int len) {
		// The octal form fits in 3 * (len - 1) bits. For a 12-byte size field that is 11 digits,
		// so values below 2^33.
		if (v >= 0 && v < (1L << (3 * (len - 1)))) {
			writeOctal(v, b, off, len - 1);
			b[off + len - 1] = 0;
			return;
		}
		// Otherwise the low len bytes of v are written big-endian, and the high bit of the first
		// byte marks the field as base-256.
		for (int i = off + len - 1; i >= off; i--) {
			b[i] = (byte) v;
			v >>= 8;
		}
		b[off] |= (byte) 0x80;
	}

	/**
	 * Zero-padded octal followed by a NUL (the checksum field).
	 */
	public static void writeOctalIntegerNoTrailingSpace(int v, byte[] b, int off, int len) {
		writeOctal(v, b, off, len - 1);
		b[off + len - 1] = 0;
	}

	private static void writeOctal(long v, byte[] b, int off, int digits) {
		for (int i = off + digits - 1; i >= off; i--) {
			b[i] = (byte) ('0' + (v & 7));
			// This is an unsigned shift, so only the low 3 * digits bits of v are written.
			v >>>= 3;
		}
	}

}
