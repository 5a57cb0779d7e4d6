package arc.utils;

/**
 * Reports the details of (possible) deadlocks, to System.err.
 */
public class DeadlockMonitor {

	public static void notifyOfDeadlock(String details) {
		System.err.println("Possible deadlock: " + details);
	}

}
