package arc.utils;

import arc.exception.ThrowableUtil;

/**
 * Reports exceptions that nothing handles, to System.err.
 */
public class ExceptionReporter {

	public static void unhandledException(Throwable t) {
		unhandledException(null, t);
	}

	public static void unhandledException(String context, Throwable t) {
		System.err.println("Unhandled exception" + (context == null ? "" : (": " + context)) + ": "
				+ ThrowableUtil.stackTrace(t));
	}

}
