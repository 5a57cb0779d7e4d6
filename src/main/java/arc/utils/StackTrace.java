package arc.utils;

public class StackTrace {

	/**
	 * The stack of the caller, starting with the method that called this.
	 */
	public static StackTraceElement[] current() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		int skip = 1;
		// Skip this class's own frames (current, currentToString).
		while (skip < st.length && st[skip].getClassName().equals(StackTrace.class.getName())) {
			skip++;
		}
		StackTraceElement[] r = new StackTraceElement[st.length - skip];
		System.arraycopy(st, skip, r, 0, r.length);
		return (r);
	}

	public static String currentToString() {
		return (stackTrace(current()));
	}

	public static String stackTrace(StackTraceElement[] st) {
		StringBuffer sb = new StringBuffer();
		appendStackTrace(sb, st);
		return (sb.toString());
	}

	/**
	 * Appends one "\tat frame" line for each element.
	 */
	public static void appendStackTrace(StringBuffer sb, StackTraceElement[] st) {
		if (st == null) {
			return;
		}
		for (StackTraceElement e : st) {
			sb.append("\tat ");
			sb.append(e);
			sb.append('\n');
		}
	}

}
