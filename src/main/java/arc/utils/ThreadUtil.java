package arc.utils;

import java.util.concurrent.locks.LockSupport;

public class ThreadUtil {

	/**
	 * Names the thread, for example "'main' [id=1]".
	 */
	public static String identity(java.lang.Thread t) {
		return ("'" + t.getName() + "' [id=" + t.getId() + "]");
	}

	/**
	 * The current stack of the (possibly other) thread.
	 */
	public static String currentStackTrace(java.lang.Thread t) {
		return (StackTrace.stackTrace(t.getStackTrace()));
	}

	public static String stackTrace(StackTraceElement[] st) {
		return (StackTrace.stackTrace(st));
	}

	/**
	 * Sleeps for (at least) the number of nanoseconds, unless interrupted.
	 */
	public static void sleepForNanoSeconds(long nanos) {
		long end = System.nanoTime() + nanos;
		long remain = nanos;
		while (remain > 0 && !java.lang.Thread.currentThread().isInterrupted()) {
			LockSupport.parkNanos(remain);
			remain = end - System.nanoTime();
		}
	}

}
