package arc.utils;

import java.util.List;

/**
 * Null safe string tests and small formatting helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * null safe equality: two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		if (a == null) {
			return (b == null);
		}
		return (a.equals(b));
	}

	/**
	 * null safe equality, ignoring case.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == null) {
			return (b == null);
		}
		return (a.equalsIgnoreCase(b));
	}

	/**
	 * Not null and not empty.
	 */
	public static boolean hasValue(String s) {
		return (s != null && s.length() > 0);
	}

	public static boolean isEmptyOrNull(String s) {
		return (!hasValue(s));
	}

	/**
	 * Null or nothing but white space.
	 */
	public static boolean isAllWhiteSpace(String s) {
		if (s == null) {
			return (true);
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * null safe startsWith.
	 */
	public static boolean startsWith(String s, String prefix) {
		if (s == null || prefix == null) {
			return (false);
		}
		return (s.startsWith(prefix));
	}

	/**
	 * Pads the string on the right with the pad until it is at least the given width.
	 */
	public static String padTo(String s, int width, String pad) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < width) {
			sb.append(pad);
		}
		return (sb.toString());
	}

	/**
	 * Pads the string on the left with the pad until it is at least the given width,
	 * so that the string is the suffix of the result. For example "ABCDEF" padded to
	 * 8 with "0" gives "00ABCDEF".
	 */
	public static String padToSuffix(String s, int width, String pad) {
		if (s == null) {
			s = "";
		}
		StringBuilder sb = new StringBuilder();
		while (sb.length() + s.length() < width) {
			sb.append(pad);
		}
		sb.append(s);
		return (sb.toString());
	}

	/**
	 * The number of times the character appears in the string (0 for null).
	 */
	public static int count(String s, char c) {
		if (s == null) {
			return (0);
		}
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				n++;
			}
		}
		return (n);
	}

	/**
	 * Joins the items, separated by ", ".
	 */
	public static String toString(List<?> l) {
		if (l == null) {
			return (null);
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : l) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(String.valueOf(o));
		}
		return (sb.toString());
	}

	/**
	 * Escapes the string so that it can be placed between double quotes in a JSON string.
	 */
	public static String escapeDoubleQuotes(String s) {
		if (s == null) {
			return (null);
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return (sb.toString());
	}

	/**
	 * Escapes single quotes (and the escape character) for a single quoted (XPath) literal.
	 */
	public static String escapeSingleQuotes(String s) {
		if (s == null) {
			return (null);
		}
		return (s.replace("\\", "\\\\").replace("'", "\\'"));
	}

	/**
	 * Strips the character from both ends of the string.
	 */
	public static String trim(String s, char c) {
		if (s == null) {
			return (null);
		}
		int b = 0;
		int e = s.length();
		while (b < e && s.charAt(b) == c) {
			b++;
		}
		while (e > b && s.charAt(e - 1) == c) {
			e--;
		}
		return (s.substring(b, e));
	}

	/**
	 * Upper cases the first character of each word (title case).
	 */
	public static String capitalise(String s) {
		if (s == null) {
			return (null);
		}
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(start ? Character.toUpperCase(c) : c);
			start = Character.isWhitespace(c);
		}
		return (sb.toString());
	}

}
