/*
 * Defines a date data type that turns strings into java.util.Date values, formats dates back to
 * text and saves its settings as an XML restriction. Per-instance flags (_time, _includeSeconds,
 * _includeMilliSeconds, _humanAge, _tz) decide which of the four pattern constants is used and
 * which zone applies. value hands parsing to DateTime.parseDate through the static parseDate
 * overloads. toString, computeValue and formatValue format from the same flags, and
 * saveRestrictions and constructFrom read and write the same element names, so the flags survive a
 * round trip. Most static helpers build a new SimpleDateFormat on each call in the thread's
 * locale.
 */
package arc.dtype;

import arc.clock.SystemClock;
import arc.thread.ThreadLocale;
import arc.thread.ThreadTimeZone;
import arc.utils.DateTime;
import arc.utils.TypeCast;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A DataType for dates. Unlike the java.sql classes for dates, time, and timestamps,
 * this class represents all of these in a single value which can be formatted as
 * <br><br>
 * "17-JAN-2005" or <br>
 * "17-JAN-2005 22:40:00"
 * <br><br>
 * Internally, this class uses the java.util.Date class for storing a time and doing
 * date arithmetic. The is accessed by using the {@link #value} method.
 */
public class DateType extends DataType {
    /**
     * Shared presets built by the private factories below; DATE_TIME_MS keeps seconds on because
     * the constructor's default is true.
     */
    public static final DateType DATE_ONLY           = dateOnly();
    public static final DateType DATE_TIME           = new DateType();
    public static final DateType DATE_TIME_MS        = dateTimeWithMilliSecs();
    public static final DateType DEFAULT             = DATE_TIME;
    
    /**
     * Built once when the class loads, so the embedded epoch text is fixed in the locale
     * ThreadLocale returns at that moment and in the JVM default zone.
     */
    public static final String VALID_DATE_TIME_DEFINITION =
        "Date in the format 'DD-MMM-YYYY' or "
        + "'DD-MMM-YYYY HH:MM:SS' with a 24 hour clock. The time is optional. "
        + "Dates use the proleptic Gregorian and Julian calendar. Dates also "
        + "support miliseconds from epoch as a long integer and the symbolic "
        + "values: ['now' is current time, 'today'"
        + " is current date, 'epoch' is the origin of time values ("
        + epochToString() + ")]. Expressions of the form: '<date> <+|-> <range> "
        + "<unit>' where unit is one of: [sec,min,hour,day,week,month,year]";
    
    /**
     * The epoch date here is formatted in the JVM default zone, so in a zone west of UTC it reads
     * as 31 December 1969 rather than 1 January 1970.
     */
    public static final String VALID_DATE_DEFINITION =
        "Date in the format 'DD-MMM-YYYY'. Dates use the proleptic Gregorian and Julian calendar. "
        + "Dates also support miliseconds from epoch as a long integer and the symbolic "
        + "values: ['now' is current time, 'today'"
        + " is current date, 'epoch' is the origin of date values ("
        + dateAsString(new Date(0)) + ")]. Expressions of the form: '<date> <+|-> <range> "
        + "<unit>' where unit is one of: [sec,min,hour,day,week,month,year]";
        
    
    /**
     * MMM gives a locale-dependent month abbreviation, so the same Date formats differently under
     * different locales and parsing must use a matching locale.
     */
    public static final String DATE_FORMAT          = "dd-MMM-yyyy";
    public static final String DATE_TIME_FORMAT     = "dd-MMM-yyyy HH:mm:ss";
    public static final String DATE_TIME_MS_FORMAT  = "dd-MMM-yyyy HH:mm:ss.SSS";
    public static final String DATE_TIME_WITHOUT_SECONDS_FORMAT  = "dd-MMM-yyyy HH:mm";
    
    
    public static final String SYMBOLIC_NOW     = "now";
    public static final String SYMBOLIC_TODAY   = "today";
    public static final String SYMBOLIC_EPOCH   = "epoch";
    
    /**
     * Integer code returned by type().
     */
    public static final int TYPE                = 4;
    
    /**
     * Used by dateTimeAsStringUTC, which sets it on the format it is given.
     */
    private static TimeZone _utc = TimeZone.getTimeZone("UTC");

    /**
     * Tested through yes() when formatting; validDefinition instead switches over every Fuzzy
     * constant.
     */
    private Fuzzy   _time;
    private boolean _includeSeconds      = true;
    private boolean _includeMilliSeconds = false;
    /**
     * Passed to the parser; per the restriction text, two-digit years become four-digit years
     * within the last 99 years. Only constructFrom sets it.
     */
    private boolean _humanAge;
    /**
     * Null means no explicit zone: timeZone() then falls back to the JVM default, while toString
     * falls back to ThreadTimeZone.current().
     */
    private TimeZone        _tz;
    
    public DateType() {
        // Defaults are time on, seconds on, milliseconds off, no zone and no human age, which is
        // exactly the case saveRestrictions skips writing.
        this(Fuzzy.YES);
    }
    
    public DateType(Fuzzy hasTime) {
        _time = hasTime;
    }
    
    public boolean hasTime() {
        return _time.yes();
    }
    
    public void setHasTime(boolean time) {
        _time = Fuzzy.booleanValue(time);
    }
    
    public boolean hasSeconds() {
        return _includeSeconds;
    }
    
    public void setHasSeconds(boolean seconds) {
        _includeSeconds = seconds;
    }
    
    public boolean hasMilliSeconds() {
        return _includeMilliSeconds;
    }
    
    public void setHasMilliSeconds(boolean millisec) {
        _includeMilliSeconds = millisec;
    }
    
    /**
     * Compares only the time, seconds and milliseconds flags; _humanAge and _tz are not part of
     * equality.
     */
    public boolean equals(DataType dt) {
        if (super.equals(dt)==false) return false;
        DateType ot = (DateType) dt;
        if (_time.equals(ot._time)==false) return false;
        if (_includeSeconds!=ot.hasSeconds()) return false;
        if (_includeMilliSeconds!=ot.hasMilliSeconds()) return false;
        return true;
    }
    
    /**
     * Is the value assignable to the data type? The value can either object
     * of the datatype or a string that can be coerced into a value.
     */
    public boolean valid(String v) {
        if (v == null) return false;
        // Catches Throwable so that any parse failure, of whatever type, counts as invalid rather
        // than escaping.
        try {
        
            Date d = (Date) value(v);
            if (d==null) return false;
            return true;
            
        } catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * @return Return the valid attributes for the data type. The convention
     * for this list is to store attributes as &lt;name, value&gt; pairs.
     */ 
    public String[]	attributes() {
        return null;
    }
    
    /**
     * @return For the specified value, return a java object. Throw an 
     * exception if the type is invalid.
     */
    public Object value(Object v) throws Throwable {
        return value(v, null);
    }
        
    public boolean hasTimeZone() {
        if (_tz!=null) return true;
        return false;
    }
    
    public TimeZone timeZone() {
        if (_tz==null) return TimeZone.getDefault();
        return _tz;
    }
        
    /**
     * A Date is returned as given. Without a format, the instance flags and timeZone() drive the
     * parse. With a format, the thread locale is tried first and then English, because month
     * abbreviations from MMM differ by locale; "17-JAN-2005" may fail under a locale whose
     * abbreviations differ and then parse in English.
     */
    public Object value(Object v, String format) throws Throwable {
        if (v instanceof Date) {
            return v;
        }
        
        if (format==null) {
            return parseDate(v.toString(), timeZone(), _time, _includeSeconds, _humanAge);
        }
        
        SimpleDateFormat df = new SimpleDateFormat(format, ThreadLocale.locale());
        try {
            return parseDate(df, v.toString(), timeZone(), _time);
        } catch (Throwable t) {
            try {
                df = new SimpleDateFormat(format, Locale.ENGLISH);
                return parseDate(df, v.toString(), timeZone(), _time);
            } catch (Throwable tt) {
                // Rethrows the first, thread-locale error rather than the English one, so the
                // caller sees the failure for its own locale.
                throw t;
            }
        }
    }
    
    /**
     * @return Interpret the value v and return a formatted value that 
     * can be further parsed into a date. Otherwise return v unchanged if the
     * value is not a date expression.
     */
    public String computeValue(String v) throws Throwable {
        // Symbolic words are matched case-insensitively. Anything else is tried as an expression;
        // a null result from parseExpr means it is not one, and v is returned untouched for the
        // caller to parse.
        if (v==null) return v;
        if (v.equalsIgnoreCase("now")) {
            SimpleDateFormat df = dateFormat();
            return df.format(SystemClock.currentDateAndTime());
        } else if (v.equalsIgnoreCase("today")) {
            // Uses the date-only pattern whatever the instance flags are, and sets no zone, so
            // "today" is the JVM default zone's date, while "now" uses timeZone().
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, ThreadLocale.locale());
            return df.format(SystemClock.currentDateAndTime());
        } else if (v.equalsIgnoreCase("epoch")) {
            return epochToString();
        } else {
            Date d = DateTime.parseExpr(v, null);
            if (d!=null) {
                SimpleDateFormat df = dateFormat();
                return df.format(d);
            }
        }
        return v;
    }
        
    /**
     * Chooses the pattern from the flags: time with seconds and milliseconds gives
     * DATE_TIME_MS_FORMAT, time with seconds gives DATE_TIME_FORMAT, and time without seconds
     * gives the HH:mm pattern, where the milliseconds flag is ignored. With no time it gives
     * DATE_FORMAT. It then applies timeZone().
     */
    private SimpleDateFormat dateFormat() {
        String format;
        if (_time.yes()) {
            if (_includeSeconds) {
                if (_includeMilliSeconds) format = DATE_TIME_MS_FORMAT;
                else                      format = DATE_TIME_FORMAT;
            } else {
                format = DATE_TIME_WITHOUT_SECONDS_FORMAT;
            }
        } else {
            format = DATE_FORMAT;
        }
        SimpleDateFormat df = new SimpleDateFormat(format, ThreadLocale.locale());
        df.setTimeZone(timeZone());
        return df;
    }
    
    /**
     * Formats instant zero in the JVM default zone; with a UTC default and an English locale this
     * gives "01-Jan-1970 00:00:00".
     */
    public static String epochToString() {
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.locale());
        return df.format(new Date(0));
    }
    
    /**
     * Assumes both time and seconds are wanted.
     */
    public static Date dateValue(String v, Date defValue) throws Throwable {
        return dateValue(v, true, true, defValue);
    }
    
    public static Date dateValue(String v, boolean time, boolean seconds,
            Date defValue) throws Throwable {
        return dateValue(v, time, seconds, false, defValue);
    }

    public static Date dateValue(String v, boolean time, boolean seconds,
            boolean humanAge, Date defValue) throws Throwable {
        // Only a null input yields defValue; a non-null string that fails to parse still throws.
        if (v == null) return defValue;
        return parseDate(v, time, seconds, humanAge);
    }
    
    public static Date dateValue(String v) throws Throwable {
        return parseDate(v, TimeZone.getDefault());
    }
    
    /**
     * Always asks DateTime to accept time with seconds in the default zone.
     */
    public static Date dateValue(String v, DateFormat df) throws Throwable {
        return parseDate(df, v, TimeZone.getDefault(), true, true);
    }
    
    public static Date dateValue(String v, boolean time, boolean seconds) throws Throwable {
        return parseDate(v, TimeZone.getDefault(), time, seconds, false);
    }
    
    public static Date parseDate(String v) throws Throwable {
        return parseDate(v, TimeZone.getDefault());
    }
    
    public static Date parseDate(String v, boolean time, boolean seconds) throws Throwable {
        return parseDate(v, time, seconds, false);
    }
    
    public static Date parseDate(String v, boolean time, boolean seconds, boolean humanAge) throws Throwable {
        return parseDate(v, TimeZone.getDefault(), time, seconds, humanAge);
    }

    public static Date parseDate(String v, Fuzzy time, boolean includeSeconds) throws Throwable {
        return parseDate(v, TimeZone.getDefault(), time, includeSeconds);
    }

    public static Date parseDate(String v, Fuzzy time, boolean includeSeconds, boolean humanAge) throws Throwable {
        return parseDate(v, TimeZone.getDefault(), time, includeSeconds, humanAge);
    }

    public static Date dateValue(String v, TimeZone tz) throws Throwable {
        return parseDate(v, tz);
    }

    public static Date parseDate(String v, TimeZone tz) throws Throwable {
        return DateTime.parseDate(v, tz);
    }

    /**
     * Boolean form of the time flag; the overload further down takes a Fuzzy and calls the same
     * DateTime method name.
     */
    public static Date parseDate(String v, TimeZone tz, 
            boolean time, boolean includeSeconds, boolean humanAge) throws Throwable {
        return DateTime.parseDate(v, tz, time, includeSeconds, humanAge);
    }

    public static Date parseDate(String v, TimeZone tz, Fuzzy time, boolean includeSeconds) throws Throwable {
        return parseDate(v, tz, time, includeSeconds, false);
    }

    public static Date parseDate(String v, TimeZone tz, Fuzzy time, 
            boolean includeSeconds, boolean humanAge) throws Throwable {
        return DateTime.parseDate(v, tz, time, includeSeconds, humanAge);
    }

    public static Date parseDate(DateFormat df, String v, TimeZone tz,
            boolean time, boolean includeSeconds) throws Throwable {
        return DateTime.parseDate(df, v, tz, time, includeSeconds);
    }
    
    public static Date parseDate(SimpleDateFormat df, String v, TimeZone tz,
            Fuzzy time) throws Throwable {
        return DateTime.parseDate(df, v, tz, time);
    }
    
    /**
     * @return human understandable def for what constitutes a valid value for
     * this type. 
     */
    public String validDefinition() {
        // YES, MAYBE and UNKNOWN all advertise the date-time grammar; only NO gives the date-only
        // text.
        switch (_time) {
            case YES:
            case MAYBE:
            case UNKNOWN:
                return VALID_DATE_TIME_DEFINITION;
            case NO:
                return VALID_DATE_DEFINITION;
            default:
                return VALID_DATE_DEFINITION;
        }
    }
    
    /**
     * Return the type as an integer.
     */
    public int type() {
        return TYPE;
    }
    
    public String typeName() {
        return name();
    }
    
    /**
     * Static so callers can get the type name without an instance; typeName() and the restriction
     * base use it.
     */
    public static String name() {
        return "date";
    }
        
    /**
     * With time on, a Date is wrapped in a FormattedDate carrying the seconds and milliseconds
     * flags. Otherwise the time part is checked in the default Calendar zone: 17-Jan-2005
     * 00:00:00.000 is wrapped as date only, while 00:00:00.001 keeps its time. Values that are not
     * Dates come back unchanged.
     */
    public Object formatValue(Object value) throws Throwable {
        if (_time.yes()) {
            if (value instanceof Date) {
                Date dv = (Date) value;
                return new FormattedDate(dv.getTime(), true, _includeSeconds, _includeMilliSeconds);
            } else {
                return value;
            }
        } else {
            if (value instanceof Date) {
                Date dv = (Date) value;
                Calendar c = Calendar.getInstance();
                c.setTime(dv);
                if ((c.get(Calendar.HOUR_OF_DAY)==0) && (c.get(Calendar.MINUTE)==0) &&
                     (c.get(Calendar.SECOND)==0) && (c.get(Calendar.MILLISECOND)==0)) {
                    return new FormattedDate(dv.getTime(), false);
                } else {
                    return new FormattedDate(dv.getTime(), true);
                }
            }
        }
        return value;
    }
    
    /**
     * Element names here must match those written by saveRestrictions and read by constructFrom.
     * The zone offset is in hours, limited to between -12 and 12.
     */
    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, 
                        "Date restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
        re.add(new XmlDocDefinition.Element("time", BooleanType.DEFAULT, 
              "Should the date include time in the form HH:MM:SS/HH:MM. Defaults to true.", 0, 1));
        re.add(new XmlDocDefinition.Element("time-include-seconds", BooleanType.DEFAULT, 
              "If including time, should it exclude the seconds part, i.e., in the form HH:MM, or include seconds. Defaults to true.", 0, 1));
        re.add(new XmlDocDefinition.Element("time-include-milliseconds", BooleanType.DEFAULT, 
              "If including time, should it exclude the milliseconds part, i.e., in the form HH:MM:SS, or include milliseconds in the form HH:MM:SS.sss. Defaults to false.", 0, 1));
        re.add(new XmlDocDefinition.Element("time-zone-offset", new FloatType(-12.0f,12.0f), 
              "The timezone to interpret date and time. If unspecified, defaults to the zone for the session or system.", 0, 1));
        re.add(new XmlDocDefinition.Element("human-age", BooleanType.DEFAULT, 
              "If true, 2 digit years will converted to 4 digit years between now and (now-99years).", 0, 1));
        return re;
    }
    
    public void saveRestrictions(XmlWriter w) throws Throwable {
        if (_time.yes()) {
            // Writes nothing when every setting equals the constructor defaults, since
            // constructFrom rebuilds those same values from an absent element.
            if (_includeSeconds && !_includeMilliSeconds && !_humanAge && (_tz==null)) {
                // This is the default, no need to serialize
                return;
            }
        }
        w.push("restriction", new String[] {"base", typeName()});
        // In the date-only branch, seconds and milliseconds are not written, so constructFrom
        // restores them as true and false. The zone offset is written only in the time branch.
        if (_time.yes()) {
            w.add("time", true);
            w.add("time-include-seconds", _includeSeconds);
            w.add("time-include-milliseconds", _includeMilliSeconds);
            if (_tz!=null) w.add("time-zone-offset", DateTime.hoursFromGMT(_tz));
        } else {
            w.add("time", false);
        }
        if (_humanAge) {
            w.add("human-age", true);
        }
        w.pop();
    }
    
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        // Missing elements fall back to the constructor defaults: time true, seconds true,
        // milliseconds false, human age false.
        _time = Fuzzy.booleanValue(e.booleanValue(xpath(name(), "time"), true));
        _includeSeconds = e.booleanValue(xpath(name(), "time-include-seconds"), true);
        _includeMilliSeconds = e.booleanValue(xpath(name(), "time-include-milliseconds"), false);
        // Float.MAX_VALUE is the marker for an absent offset; when absent, _tz keeps whatever
        // value it already had instead of being reset.
        float tzo = e.floatValue(xpath(name(), "time-zone-offset"), Float.MAX_VALUE);
        if (tzo!=Float.MAX_VALUE) {
            _tz = ThreadTimeZone.zoneForOffset(tzo);
        }
        _humanAge = e.booleanValue(xpath(name(), "human-age"), false);
    }

    /**
     * Formats the current date and time, with seconds, in the thread locale and the JVM default
     * zone.
     */
    public static String currentDateAsString() {
        return dateTimeAsString(SystemClock.currentDateAndTime());
    }
    
    public static String currentDateAsString(TimeZone tz) {
        return dateTimeAsString(SystemClock.currentDateAndTime(), tz);
    }

    /**
     * Print the date and time.
     */
    public static String dateTimeAsString(Date date) {
        return dateTimeAsString(date, false);
    }
    
    public static String dateTimeAsString(Date date, Locale locale) {
        return dateTimeAsString(date, false, locale);
    }
    
    public static String dateTimeAsString(Date date, boolean ms) {
        return dateTimeAsString(date, ms, ThreadLocale.locale());
    }
    
    public static String dateTimeAsString(Date date, boolean ms, Locale locale) {
        if (date == null) return null;
        // A null locale falls back to the thread locale.
        if (locale==null) locale = ThreadLocale.locale();
        if (ms) {
            return dateTimeAsString(new SimpleDateFormat(DATE_TIME_MS_FORMAT, locale), date);
        } else {
            return dateTimeAsString(new SimpleDateFormat(DATE_TIME_FORMAT, locale), date);
        }
    }
    
    public static String dateTimeWithoutSecondsAsString(Date date) {
        if (date == null) return null;
        return dateTimeAsString(new SimpleDateFormat(DATE_TIME_WITHOUT_SECONDS_FORMAT, ThreadLocale.locale()), date);
    }

    public static String dateTimeWithoutSecondsAsString(Date date, TimeZone tz) {
        if (date == null) return null;
        DateFormat df = new SimpleDateFormat(DATE_TIME_WITHOUT_SECONDS_FORMAT, ThreadLocale.locale());
        if (tz!=null) df.setTimeZone(tz);
        return dateTimeAsString(df, date);
    }
    
    /**
     * Unlike the neighbouring helpers, this one does no null check before formatting.
     */
    public static String dateTimeAsString(DateFormat df, Date date) {
        return df.format(date);
    }

    /**
     * Print the date and time in the timezone.
     */
    public static String dateTimeAsString(Date date, TimeZone tz) {
        return dateTimeAsString(date, tz, false);
    }
    
    public static String dateTimeAsString(Date date, TimeZone tz, boolean ms) {
        if (date == null) return null;
        SimpleDateFormat df = null;
        if (ms) {
            df = new SimpleDateFormat(DATE_TIME_MS_FORMAT, ThreadLocale.locale());            
        } else {
            df = new SimpleDateFormat(DATE_TIME_FORMAT, ThreadLocale.locale());
        }
        if (tz!=null) df.setTimeZone(tz);
        return df.format(date);
    }
    
    /**
     * Utility method to convert a date to a string in UTC. e.g, "17-JAN-2005 22:40:00".
     * This is a static method, allowing it to be used independently of this class.
     */
    public static String dateTimeAsStringUTC(Date date) {
        return dateTimeAsStringUTC(new SimpleDateFormat(DATE_TIME_FORMAT, ThreadLocale.locale()), date);
    }
    
    /**
     * Changes the zone of the format passed in, so a caller reusing df afterwards gets UTC output.
     */
    public static String dateTimeAsStringUTC(DateFormat df, Date date) {
        if (date == null) {
            return null;
        }
        df.setTimeZone(_utc);
        return df.format(date);
    }
    
    /**
     * Utility method to convert a date to a string, e.g, "17-JAN-2005".
     * This is a static method, allowing it to be used independently of this class.
     */
    public static String dateAsString(Date date) {
        if (date == null) {
            return null;
        }
        return dateAsString(new SimpleDateFormat(DATE_FORMAT, ThreadLocale.locale()), date);
    }
    
    /**
     * Utility method to convert a date to a string in the given timezone, e.g, "17-JAN-2005".
     * This is a static method, allowing it to be used independently of this class.
     */
    public static String dateAsString(Date date, TimeZone tz) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, ThreadLocale.locale());
        df.setTimeZone(tz);
        return df.format(date);
    }
    
    /**
     * Utility method to convert a date to a string using the given format.
     * This is a static method, allowing it to be used independently of this class.
     */
    public static String dateAsString(DateFormat df, Date date) {
        if (date == null) {
            return null;
        }
        return df.format(date);        
    }
    
    /*
     * Return date string in locale
     */
    public String toString(Object o) throws Throwable {
        // Strings pass through unformatted. The zone is _tz, or else the thread's current zone. A
        // FormattedDate shows milliseconds only when time and seconds are both on. Other Dates use
        // a SimpleDateFormat built without a locale, so month names follow the JVM default locale
        // rather than ThreadLocale.
        if (o instanceof String) {
            return (String) o;
        }
        Date date = (Date) o;
        TimeZone tz = _tz;
        if (tz==null) tz = ThreadTimeZone.current();
        if (date instanceof FormattedDate) {
            FormattedDate fdate = (FormattedDate) date;
            boolean ms = false;
            if (_time.yes() && _includeSeconds) {
                ms = _includeMilliSeconds;
            }
            return fdate.toString(tz, ms);
        }
        if (_time.yes()) {
            DateFormat df;
            if (_includeSeconds) {
                if (_includeMilliSeconds) {
                    df = new SimpleDateFormat(DATE_TIME_MS_FORMAT);
                } else {
                    df = new SimpleDateFormat(DATE_TIME_FORMAT);
                }
            } else {
                df = new SimpleDateFormat(DATE_TIME_WITHOUT_SECONDS_FORMAT);
            }
            if (tz!=null) df.setTimeZone(tz);
            return dateTimeAsString(df, date);
        } else {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            if (tz!=null) df.setTimeZone(tz);
            return dateAsString(df, date);
        }
    }
    
    /**
     * Returns name and value pairs only when an explicit zone is set; for a value that is not a
     * Date the millisec value is null.
     */
    public String[] xmlAttributesForValue(Object date) {
        TimeZone tz = _tz;
        if (tz==null) return null;
        String msec = null;
        if (date instanceof Date) {
            msec = String.valueOf(((Date)date).getTime());
        }
        return new String[] { "millisec", msec, "gmt-offset", String.valueOf(DateTime.hoursFromGMT(tz)),
                 "dst", Boolean.toString(DateTime.isDST(tz)) };
    }

    /**
     * Creates a new date type with the default restrictions.
     */
    public DataType newInstance() {
        // The new instance has the constructor defaults, not this instance's flags.
        return new DateType();
    }
    
    /**
     * Builds the shared DATE_ONLY preset during static initialisation.
     */
    private static DateType dateOnly() {
        DateType dt = new DateType();
        dt.setHasTime(false);
        return dt;
    }
    
    private static DateType dateTimeWithMilliSecs() {
        DateType dt = new DateType();
        dt.setHasTime(true);
        dt.setHasMilliSeconds(true);
        return dt;
    }

    public DataType singleValueType() {
        return LongType.DEFAULT;
    }
    
    public boolean isDateType() {
        return true;
    }
    
    /**
     * Allow date values to be used in queries involving numerical operators. We
     * convert dates to the format <era>yyyyMMddHHmmss, or
     * 
     * G yyyy MM dd HH mm ss
     * 
     * where G is the era i.e., "-" or "".  The value is then treated as a long.
     * This substitution ensures correct ordering for AD and BC dates.
     */
    public String convertToNumber(String v) throws Throwable {
        // Parses in the default zone, then formats with the era symbols set to "-" for BC and ""
        // for AD. For example, 17-Jan-2005 22:40:00 becomes "20050117224000", and a BC date gains
        // a leading minus sign.
        Date d = parseDate(v);
        SimpleDateFormat df = new SimpleDateFormat("GyyyyMMddHHmmss");
        DateFormatSymbols fs = df.getDateFormatSymbols();
        fs.setEras(new String[] {"-", ""});
        df.setDateFormatSymbols(fs);
        return df.format(d);
    }

    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    /**
     * The native Java object type.
     */
    public Class nativeObjectType() {
        return Date.class;
    }
    
    /**
     * Index values and native java objects are in sync.
     */
    public DataType indexValueType() throws Throwable {
        return this;
    }
    
    public XmlDoc.Element convertToXML(String ename, Object o) throws Throwable {
        Date d = (Date) o;
        XmlDoc.Element de = new XmlDoc.Element(ename);
        // Fields are taken in UTC whatever the instance zone is. Calendar.MONTH is zero-based, so
        // January is written as "0".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(d);
        de.add(new XmlDoc.Element("tz", "UTC"));
        de.add(new XmlDoc.Element("year", String.valueOf(c.get(Calendar.YEAR))));
        de.add(new XmlDoc.Element("month", String.valueOf(c.get(Calendar.MONTH))));
        de.add(new XmlDoc.Element("day", String.valueOf(c.get(Calendar.DAY_OF_MONTH))));
        de.add(new XmlDoc.Element("hour", String.valueOf(c.get(Calendar.HOUR_OF_DAY))));
        de.add(new XmlDoc.Element("minute", String.valueOf(c.get(Calendar.MINUTE))));
        de.add(new XmlDoc.Element("second", String.valueOf(c.get(Calendar.SECOND))));
        de.add(new XmlDoc.Element("ms", String.valueOf(c.get(Calendar.MILLISECOND))));
        return de;        
    }

    /**
     * Cast the value (usually a string) to an instance of a Date.
     */
    public static Date cast(Object value, TypeCast.Bound bound) throws Throwable {
        // Checks are made in order: a Date is returned as is, a Long is read as milliseconds since
        // the epoch, and a DateTime uses its lower bound for LOWER and its upper bound for any
        // other bound. Any other value is parsed from its string form, and a failure is reported
        // as ExCast.
        if (value instanceof Date) {
            Date d = (Date) value;
            return d;
        }
        if (value instanceof Long) {
            Long time = (Long) value;
            return new Date(time.longValue());
        }
        if (value instanceof DateTime) {
            DateTime dt = (DateTime) value;
            switch (bound) {
            case LOWER:
                return new Date(dt.lowerBoundTime());
            default:
                return new Date(dt.upperBoundTime());
            }
        }
        try {
            Date d = parseDate(value.toString());
            return d;
        } catch (Throwable t) {
            throw new ExCast(value.toString());
        }
    }
    
    /**
     * Same as cast, but any failure gives null instead of an exception.
     */
    public static Date castNe(Object value, TypeCast.Bound bound) throws Throwable {
        try {
            return cast(value, bound);
        } catch (Throwable t) {
            return null;
        }
    }
}
