package arc.thread;

import java.util.TimeZone;

/**
 *
 * TimeZone context in a specific thread.
 *
 * @see TimeZone
 */
public class
	ThreadTimeZone
{
	//################################################################
	//# Data
	//################################################################

	/**
	 * Thread time zone.
	 */
	private static ThreadLocal<TimeZone> TIMEZONE = new ThreadLocal<TimeZone>();

	//################################################################
	//# All Access
	//################################################################

	/**
	 * @return the current timezone (either the thread timezone if set, or the
	 *		   default timezone).
	 */
	public static TimeZone current(){
		TimeZone tz = TIMEZONE.get();
		if (tz == null) return TimeZone.getDefault();
		return tz;
	}

	/**
	 * Sets the TimeZone for the thread.
	 * @return the previous TimeZone for the thread (possibly the previous
	 		   timezone is the default timezone).
	 */
	public static TimeZone set(TimeZone tz){
		// Returns the effective zone, so a thread with none set gets the default back, not null;
		// passing null resets to the default.
		TimeZone ctz = current();
		TIMEZONE.set(tz);
		return ctz;
	}

	//################################################################
	//# Time Zone ID
	//################################################################

	/**
	 * @param offset The timezone offset in hours.
	 * @return the time zone corresponding to the specified hour offset.
	 * @throws Exception if no time zone has the offset.
	 */
	public static TimeZone zoneForOffset(float offset) throws Throwable {
		// Hours to milliseconds, e.g. 5.5 becomes 19800000; fractions below one millisecond are
		// truncated.
		int rawOffset = (int) (offset * (60*60*1000));

		String[] ids = TimeZone.getAvailableIDs(rawOffset);
		if (ids.length == 0) throw new Exception("Invalid timezone offset " + rawOffset);

		// Several ids usually share an offset; the first listed is taken.
		String id = ids[0];

		return TimeZone.getTimeZone(id);
	}

	/**
	 * @param tz A non-null time zone
	 * @return the offset in hours for the specified time zone.
	 */
	public static float offsetForZone(TimeZone tz) {
		// Raw offset ignores daylight saving, e.g. 19800000 ms gives 5.5.
		return tz.getRawOffset() / (60f*60f*1000f);
	}

}
