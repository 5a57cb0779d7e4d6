/*
 * Holds a time of day as an hour with an optional minute and seconds, each a nullable Integer, so
 * a value can be as coarse as an hour alone. parse builds one from colon-separated text, toString
 * renders it back with two-digit fields, and isAfter, hourIsAfter and minuteIsAfter compare two
 * values at different precisions. The current value comes from SystemClock, which reads whichever
 * Clock is installed.
 */
package arc.clock;

import java.text.NumberFormat;

public class TimeOfDay {
    private Integer _hour;

    private Integer _minute;

    private Integer _secs;

    public TimeOfDay(Integer hour, Integer minute, Integer secs) {
        _hour = hour;
        _minute = minute;
        _secs = secs;
    }

    public Integer hour() {
        return _hour;
    }

    public Integer minute() {
        return _minute;
    }
    
    public Integer seconds() {
        return _secs;
    }

    /**
     * Compared as a whole, hour first: a later field counts only when the earlier ones are equal.
     * With equal hours and minutes the seconds must be strictly greater; a null minute or second
     * on either side skips that check.
     */
    public boolean isAfter(TimeOfDay o) {
        // Comparing the Integer field with an int unboxes both sides, so the hours compare by
        // value and not by object identity.
        if (_hour != o._hour.intValue()) {
            return _hour > o._hour;
        }
        if ((_minute != null) && (o._minute != null) && (_minute.intValue() != o._minute)) {
            return _minute > o._minute;
        }
        if ((_secs != null) && (o._secs != null) && (_secs <= o._secs)) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns true when the hours are equal as well as when this hour is later; minutes and
     * seconds play no part.
     */
    public boolean hourIsAfter(TimeOfDay o) {
        if (_hour < o._hour) {
            return false;
        }
        return true;
    }

    public boolean minuteIsAfter(TimeOfDay o) {
        if (_hour != o._hour.intValue()) {
            return _hour > o._hour;
        }
        // With equal hours the minute must be strictly greater, and a null minute on either side
        // counts as after.
        if ((_minute != null) && (o._minute != null) && (_minute <= o._minute)) {
            return false;
        }
        return true;
    }

    public static TimeOfDay currentTimeOfDay() {
        return SystemClock.currentTimeOfDay();
    }

    public static TimeOfDay parse(String time) {
        if (time == null) {
            return null;
        }
        Integer hour = null;
        Integer minute = null;
        Integer secs = null;
        // Accepts "H", "H:M" or "H:M:S"; for example, "07:30" yields hour 7, minute 30 and null
        // seconds. Parts that are not numbers make parseInt throw NumberFormatException.
        int idx = time.indexOf(':');
        if (idx == -1) {
            hour = Integer.parseInt(time);
        } else {
            String h = time.substring(0, idx);
            String m = time.substring(idx + 1);
            hour = Integer.parseInt(h);
            idx = m.indexOf(':');
            if (idx == -1) {
                minute = Integer.parseInt(m);
            } else {
                minute = Integer.parseInt(m.substring(0, idx));
                String s = m.substring(idx + 1);
                secs = Integer.parseInt(s);
            }
        }
        return new TimeOfDay(hour, minute, secs);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        // A null hour prints as 00, and a null minute or null seconds are left out, so (7, 5,
        // null) prints "07:05".
        if (_hour == null) {
            sb.append(nf.format(0));
        } else {
            sb.append(nf.format(_hour));
        }
        if (_minute != null) {
            sb.append(":");
            sb.append(nf.format(_minute));
        }
        if (_secs != null) {
            sb.append(":");
            sb.append(nf.format(_secs));
        }
        return sb.toString();
    }
}
