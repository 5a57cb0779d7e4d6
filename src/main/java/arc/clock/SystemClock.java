package arc.clock;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Calendar;
import java.util.Date;

/**
 * Clock functions. The current time comes from a replaceable {@link Clock}
 * implementation, which defaults to the host computer's clock.
 * 
 */

public class SystemClock {

    private static Clock _clock;
    private static RuntimeMXBean _rt;

    static {
        _clock = new HostComputerClock();
        _rt = ManagementFactory.getRuntimeMXBean();
    }

    /**
     * A null argument reinstalls the host clock. The old clock is stopped before the new one is
     * started.
     */
    public static void setClock(Clock c) {
        if (c == null) {
            c = new HostComputerClock();
        }
        // _clock is never null after static initialisation, so this guard only protects against an
        // uninitialised state.
        if (_clock != null) {
            _clock.stop();
        }
        _clock = c;
        if (_clock != null) {
            _clock.start();
        }
    }

    /**
     * Current date and time according to the installed clock.
     * 
     * @return The current time.
     */
    public static Date currentDateAndTime() {
        return new Date(SystemClock.currentTimeMillis());
    }

    /**
     * Current time in milliseconds since January 1, 1970 UTC (Coordinated
     * Universal Time).
     * 
     * @see System#currentTimeMillis()
     * 
     * @return Current time in milli secs.
     */
    public static long currentTimeMillis() {

        return _clock.currentTimeMillis();
    }

    /**
     * Get the current time of day.
     * 
     * @return TimeOfDay object.
     */
    public static TimeOfDay currentTimeOfDay() {

        // The hour, minute and second are those of the default time zone.
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(SystemClock.currentTimeMillis());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int secs = c.get(Calendar.SECOND);
        TimeOfDay tod = new TimeOfDay(hour, minute, secs);
        return tod;
    }

    /**
     * Monotonic time in milliseconds, for measuring intervals only.
     * 
     * @return Relative time in milli secs.
     */
    public static long relativeTimeMillis() {

        // Based on nanoTime, so the result has no fixed origin and is meaningful only when
        // subtracting two such values.
        return System.nanoTime() / 1000000;
    }

    /**
     * Return true if the specified number of milliseconds have passed since the
     * specified relative time.
     * 
     * @param initialRelativeTime
     *            Time of last event.
     * @param deltaTime
     *            Elapsed milliseconds.
     * @return True if the specified number of milliseconds have passed.
     */
    public static boolean timeHasElapsedSinceMillis(long initialRelativeTime,
            long deltaTime) {
        // The initial time must come from relativeTimeMillis, not from currentTimeMillis.
        return (SystemClock.relativeTimeMillis() - initialRelativeTime >= deltaTime);
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    /**
     * JVM process uptime in milliseconds
     * 
     * @return Uptime in milli secs.
     */
    public static long upTimeMillis() {
        // Milliseconds since the JVM started.
        return _rt.getUptime();
    }

    /**
     * Get the time difference since a particular relative time.
     * 
     * @param initialRelativeTime
     *            Time of last event.
     * @return Elapsed milliseconds.
     */
    public static long deltaTimeMillis(long initialRelativeTime) {
        return relativeTimeMillis() - initialRelativeTime;
    }

    public static double milliTimeAsSecs(long millisecs) {
        return (double) millisecs / 1000L;
    }

    public static double milliTimeAsSecs(double millisecs) {
        return millisecs / 1000.0;
    }

    public static double nanoTimeAsSecs(long nanoTime) {
        return (double) nanoTime / 1E9;
    }

    /**
     * Convert nano time to milli secs
     * 
     * @param nanoTime
     * @return Time in milli secs.
     */
    public static double nanoTimeAsMilliSecs(long nanoTime) {
        return (double) nanoTime / 1E6;
    }

    /**
     * Measures with the installed clock, not the monotonic one, so a clock change during execute()
     * skews the result.
     */
    public static long timeInMilliSecs(TimedOperation to) throws Throwable {
        long t1 = SystemClock.currentTimeMillis();

        to.execute();

        return SystemClock.currentTimeMillis() - t1;
    }

    /**
     * Get the difference between current date and time and the supplied date.
     * 
     * @param t
     *            Time to measure from.
     * @return Time difference in seconds.
     */
    public static double deltaTimeInSeconds(Date t) {
        if (t == null) {
            return 0.0;
        } else {
            // For example, a date 1500 ms before now gives 1.5; a future date gives a negative
            // value.
            return ((double) (SystemClock.currentTimeMillis() - t.getTime()))
                    / 1000.0;
        }
    }
}
