/*
 * Wraps a Date instant with formatting flags, so toString renders the date alone, the date and
 * time without seconds, or the date and time with seconds and optional milliseconds, delegating
 * each case to DateType. It uses the zone given at construction, or else the calling thread's
 * current zone, read again at each toString call.
 */
package arc.dtype;

import arc.thread.ThreadTimeZone;

import java.util.Date;
import java.util.TimeZone;

/**
 * Format dates for output.
 * 
 */
public class FormattedDate extends Date {

    public FormattedDate(Date date) {
        super(date.getTime());
    }

    public FormattedDate(Date date, boolean time) {
        super(date.getTime());
        _time = time;
        _seconds = true;
    }

    public FormattedDate(long date) {
        super(date);
    }

    public FormattedDate(long date, boolean time, boolean seconds, boolean millisecs) {
        this(date, time, seconds, millisecs, null);
    }
    
    public FormattedDate(long date, boolean time, boolean seconds, boolean millisecs, TimeZone timeZone) {
        super(date);
        _time = time;
        _seconds = seconds;
        _millisecs = millisecs;
        _timeZone = timeZone;
    }

    public FormattedDate(long date, boolean time) {
        super(date);
        _time = time;
    }

    public String toString() {
        return toString((_timeZone != null) ? _timeZone : ThreadTimeZone.current(), _millisecs);
    }

    /**
     * When _time is false, both the seconds and millisecs choices are ignored, and millisecs has
     * an effect only when seconds are shown.
     */
    public String toString(TimeZone tz, boolean millisecs) {
        if (_time) {
            if (_seconds)
                return DateType.dateTimeAsString(this, tz, millisecs);
            else
                return DateType.dateTimeWithoutSecondsAsString(this, tz);
        }
        else
            return DateType.dateAsString(this, tz);
    }

    /**
     * These static helpers return null for a null date instead of throwing.
     */
    public static String dateToString(Date d) {
        if (d == null)
            return null;
        return DateType.dateAsString(d);
    }

    public static String dateTimeToString(Date d) {
        return dateTimeToString(d, false);
    }

    public static String dateTimeToString(Date d, boolean ms) {
        if (d == null)
            return null;
        return DateType.dateTimeAsString(d, ms);
    }

    /**
     * The defaults give date, time and seconds without milliseconds, in the thread's zone.
     */
    private boolean _time = true;
    private boolean _seconds = true;
    private boolean _millisecs = false;
    private TimeZone _timeZone = null;

}
