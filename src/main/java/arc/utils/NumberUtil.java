package arc.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {

	/**
	 * Is the text a (long) integer?
	 */
	public static boolean isInteger(String s) {
		if (s == null) {
			return (false);
		}
		try {
			Long.parseLong(s);
			return (true);
		} catch (NumberFormatException e) {
			return (false);
		}
	}

	/**
	 * Is the text a (decimal, floating point) number?
	 */
	public static boolean isNumber(String s) {
		if (s == null) {
			return (false);
		}
		try {
			Double.parseDouble(s);
			return (true);
		} catch (NumberFormatException e) {
			return (false);
		}
	}

	/**
	 * Rounds (half up) to the number of decimal places.
	 */
	public static Double round(double v, int places) {
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return (v);
		}
		return (BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue());
	}

}
