package arc.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Byte counts as readable text with units, and back.
 *
 * Text is written in base 10 units (KB = 1000 bytes), or in base 2 units (KiB = 1024 bytes).
 * Parsing takes units as multiples of 1024 (KB and KiB alike), as DataSizeType states.
 */
public class DataSize {

	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB" };
	private static final String[] BASE_TWO_UNITS = { "bytes", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };

	private static final Pattern SIZE = Pattern.compile("^\\s*([0-9]*\\.?[0-9]+)\\s*([a-zA-Z]*)\\s*$");

	/**
	 * Parses text such as "10MB", "1.5 GB", "512" or "2 KiB" into bytes.
	 */
	public static long stringToBytes(String s) throws Throwable {
		if (s == null) {
			throw new Exception("Null value cannot be converted to a byte-quantity.");
		}
		Matcher m = SIZE.matcher(s);
		if (!m.matches()) {
			throw new Exception("Invalid byte-quantity: '" + s + "'. Expected a number with optional units such as KB, MB, GB, TB, PB or EB");
		}
		String u = m.group(2).toUpperCase(Locale.ENGLISH);
		int power;
		if (u.length() == 0 || u.equals("B") || u.equals("BYTE") || u.equals("BYTES")) {
			power = 0;
		} else {
			power = "KMGTPE".indexOf(u.charAt(0)) + 1;
			String rest = u.substring(1);
			if (power == 0 || !(rest.equals("") || rest.equals("B") || rest.equals("IB"))) {
				throw new Exception("Invalid byte-quantity units: '" + m.group(2) + "' in '" + s + "'");
			}
		}
		BigDecimal v = new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(1024L).pow(power));
		return (v.setScale(0, RoundingMode.HALF_UP).longValueExact());
	}

	/**
	 * For example 1500000 gives "1.5 MB".
	 */
	public static String bytesToString(long bytes) {
		return (format(bytes, 1000.0, UNITS));
	}

	/**
	 * For example 1572864 gives "1.5 MiB".
	 */
	public static String bytesToBaseTwoString(long bytes) {
		return (format(bytes, 1024.0, BASE_TWO_UNITS));
	}

	/**
	 * The number part of bytesToString (rounded to two decimal places).
	 */
	public static double bytesToUnitSize(double bytes) {
		int p = power(bytes, 1000.0);
		return (NumberUtil.round(bytes / Math.pow(1000.0, p), 2));
	}

	/**
	 * The units part of bytesToString.
	 */
	public static String bytesToUnits(double bytes) {
		return (UNITS[power(bytes, 1000.0)]);
	}

	/**
	 * The number part of the rate of bytes in the seconds.
	 */
	public static double bytesToUnitSizePerSecond(long bytes, double secs) {
		return (bytesToUnitSize(bytes / secs));
	}

	/**
	 * The units of the rate of bytes in the seconds, for example "MB/sec".
	 */
	public static String bytesToUnitsPerSecond(long bytes, double secs) {
		return (bytesToUnits(bytes / secs) + "/sec");
	}

	public static String bytesToRate(long bytes, double secs) {
		return (bytesToUnitsPerSecond(bytes, secs));
	}

	private static int power(double bytes, double base) {
		double a = Math.abs(bytes);
		int p = 0;
		while (a >= base && p < UNITS.length - 1) {
			a /= base;
			p++;
		}
		return (p);
	}

	private static String format(long bytes, double base, String[] units) {
		int p = power(bytes, base);
		if (p == 0) {
			return (bytes + " " + units[0]);
		}
		BigDecimal v = BigDecimal.valueOf(bytes / Math.pow(base, p)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		return (v.toPlainString() + " " + units[p]);
	}

}
