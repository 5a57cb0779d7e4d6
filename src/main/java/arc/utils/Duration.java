package arc.utils;

/**
 * A span of time, held in milliseconds.
 */
public class Duration {

	private long _millis;

	protected Duration(long millis) {
		_millis = millis;
	}

	public static Duration duration(long millis) {
		return (new Duration(millis));
	}

	/**
	 * The whole number of seconds.
	 */
	public long seconds() {
		return (_millis / 1000);
	}

	/**
	 * The duration in seconds, with the fraction.
	 */
	public double convertToSeconds() {
		return (_millis / 1000.0);
	}

	/**
	 * For example "1 day, 2 hour(s), 3 min(s), 4.005 sec(s)"; leading zero parts are left out.
	 */
	@Override
	public String toString() {
		long ms = Math.abs(_millis);
		long days = ms / 86400000L;
		long hours = (ms / 3600000L) % 24;
		long mins = (ms / 60000L) % 60;
		long secs = (ms / 1000L) % 60;
		long frac = ms % 1000;

		StringBuilder sb = new StringBuilder();
		if (_millis < 0) {
			sb.append('-');
		}
		if (days > 0) {
			sb.append(days).append(" day(s), ");
		}
		if (days > 0 || hours > 0) {
			sb.append(hours).append(" hour(s), ");
		}
		if (days > 0 || hours > 0 || mins > 0) {
			sb.append(mins).append(" min(s), ");
		}
		sb.append(secs).append('.').append(String.format("%03d", frac)).append(" sec(s)");
		return (sb.toString());
	}

}
