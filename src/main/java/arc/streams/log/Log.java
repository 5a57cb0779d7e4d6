/*
 * Formats log lines and writes them to a stream wrapped in an auto-flushing UTF-8 PrintStream,
 * then passes each formatted line to the registered listeners. Entries normally go through add,
 * which drops types switched off in the process-wide ENABLED table when filtering is on. add then
 * calls forceAdd, which always formats, prints, flushes and notifies. Plain messages are laid out
 * as thread, app, version, name, timestamp, type and text. LogEntry records become comma-separated
 * fields, with the free-text fields quoted and their inner quotes doubled. Static println and
 * write helpers use the same layout for any PrintStream, and the enable table and the app and
 * version settings are shared by every Log.
 */
package arc.streams.log;

import arc.clock.SystemClock;
import arc.exception.ThrowableUtil;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class
Log {

    /**
     * Timestamp pattern for every line: day, abbreviated month and year, then time down to
     * milliseconds.
     */
    public static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss.SSS";

    public Log(String name,OutputStream out) throws Throwable {

        _name = name;

        // A null stream leaves _out null. MultiLog passes null here and overrides every add and
        // forceAdd method, so the inherited printing is never reached for it.
        _out = (out == null) ? null : new PrintStream(out,true,UTF_8);

        // The raw stream is kept so close can close it and outputStream can return it.
        _stream = out;
    }

    //------------------------------------------------------------------//
    //-- Enablings ------------------------------------------------------//
    //------------------------------------------------------------------//

    public static boolean enabled(int type) { return(ENABLED[type]); }

    /**
     * type indexes ENABLED directly, so it must be 0 to 8, or an ArrayIndexOutOfBoundsException is
     * thrown. The change affects every Log in the process.
     */
    public static void setEnabled(int type,boolean enabled) {

        ENABLED[type] = enabled;
    }

    /**
     * Both values are static. They appear as app= and version= prefixes in every plain message,
     * but not in LogEntry records.
     */
    public static void setAppAndVersion(String app,String version) {

        _app = app;

        _appVersion = version;
    }

    public static void setAppVersion(String version) { _appVersion = version; }

    //------------------------------------------------------------------//
    //-- Adding entries -------------------------------------------------//
    //------------------------------------------------------------------//

    public synchronized void add(int type,String msg) {

        // With filtering on, a message of a disabled type is dropped silently;
        // setUseFilters(false) makes add behave like forceAdd.
        if (_filter && (!enabled(type))) return;

        forceAdd(type,msg);
    }

    public synchronized void add(int type,String msg,Throwable t) {

        if (_filter && (!enabled(type))) return;

        forceAdd(type,msg);

        // The message and the stack trace are written as two separate lines. The trace is always
        // tagged ERROR, whatever type the message had, and the single enable check covers both
        // lines.
        String emsg = ThrowableUtil.stackTrace(t);

        forceAdd(TYPE_ERROR,emsg);
    }

    public synchronized void add(Throwable t) {

        if (_filter && (!enabled(TYPE_ERROR))) return;

        String msg = ThrowableUtil.stackTrace(t);

        forceAdd(TYPE_ERROR,msg);
    }

    public synchronized void add(LogEntry logEntry) {

        if (_filter && (!enabled(logEntry.getType()))) return;

        forceAdd(logEntry);
    }

    /**
     * Bypasses the enable table. The log name is included only when displayName is set. Listeners
     * receive exactly the printed text, called while this Log's lock is held.
     */
    public synchronized void forceAdd(int type,String msg) {

        String lm = createMessage(type,(_displayName ? _name : null),msg,_displayThread);

        _out.println(lm);

        _out.flush();

        for (Listener l : _listeners) l.logged(this,lm);
    }

    /**
     * Unlike add(type,msg,t), this joins the trace to the message and writes them as one entry of
     * the given type.
     */
    public synchronized void forceAdd(int type,String msg,Throwable t) {

        forceAdd(type,msg + "\n" + ThrowableUtil.stackTrace(t));
    }

    public synchronized void forceAdd(LogEntry logEntry) {

        String lm = createMessage(logEntry,(_displayName ? _name : null),_displayThread);

        _out.println(lm);

        _out.flush();

        for (Listener l : _listeners) l.logged(this,lm);
    }

    /**
     * Builds a comma-separated record: an optional [id name] thread tag, then the log name,
     * timestamp and type, then each non-null entry field in a fixed order, each preceded by a
     * comma. Request, args, server response and exception are quoted with inner quotes doubled, so
     * args a"b are written as "a""b". Without the thread tag, the record begins with a comma.
     */
    public static String createMessage(LogEntry logEntry,String logName,boolean displayThread) {

        StringBuilder sb = new StringBuilder(1024);

        if (displayThread) {

            Thread t = Thread.currentThread();

            sb.append("[");

            sb.append(t.getId());

            sb.append(" ");

            sb.append(t.getName());

            sb.append("]");
        }

        if (logName != null) {

            sb.append(DELIMITER);

            sb.append(logName);
        }

        sb.append(DELIMITER);

        // A fresh formatter is made on each call, so this static method never shares a
        // SimpleDateFormat, which is not thread-safe, between threads.
        sb.append(new SimpleDateFormat(DATE_FORMAT).format(SystemClock.currentDateAndTime()));

        sb.append(DELIMITER);

        sb.append(typeToString(logEntry.getType()));

        if (logEntry.getOrigin() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.getOrigin());
        }

        if (logEntry.context() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.context());
        }

        if (logEntry.getSchema() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.getSchema());
        }

        if (logEntry.getUser() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.getUser());
        }

        if (logEntry.getUserId() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.getUserId());
        }

        if (logEntry.getRequest() != null) {

            sb.append(DELIMITER);

            sb.append(QUOTE).append(escapeToken(logEntry.getRequest())).append(QUOTE);
        }

        if (logEntry.getServiceName() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.getServiceName());
        }

        if (logEntry.getArgs() != null) {

            sb.append(DELIMITER);

            sb.append(QUOTE).append(escapeToken(logEntry.getArgs())).append(QUOTE);
        }

        if (logEntry.getExecTime() != null) {

            sb.append(DELIMITER);

            sb.append(logEntry.getExecTime());
        }

        if (logEntry.getServerResponse() != null) {

            sb.append(DELIMITER);

            sb.append(QUOTE).append(escapeToken(logEntry.getServerResponse())).append(QUOTE);
        }

        if (logEntry.getException() != null) {

            sb.append(DELIMITER);

            sb.append(QUOTE).append(escapeToken(logEntry.getException())).append(QUOTE);
        }

        return (sb.toString());
    }

    /**
     * The static helpers use the same layout as instance logs but print to System.out or the given
     * stream. They apply no filtering, do no explicit flush and notify no listeners. The thread
     * tag is on unless displayThread says otherwise.
     */
    public static void println(int type,String msg) { write(System.out,type,msg); }

    public static void println(int type,String logName,String msg) { write(System.out,type,logName,msg); }

    public static
    void println(int type,String logName,String msg,Throwable t) {

        // The message and trace are joined with a colon and a newline into one entry.
        write(System.out,type,logName,msg + ":\n" + ThrowableUtil.stackTrace(t));
    }

    public static
    void println(int type,String logName,String msg,boolean displayThread) {

        write(System.out,type,logName,msg,displayThread);
    }

    public static void write(PrintStream os,int type,String msg) {

        String lm = createMessage(type,null,msg,true);

        os.println(lm);
    }

    public static void write(PrintStream os,int type,String logName,String msg) {

        String lm = createMessage(type,logName,msg,true);

        os.println(lm);
    }

    public static
    void write(PrintStream os,int type,String logName,String msg,boolean displayThread) {

        String lm = createMessage(type,logName,msg,displayThread);

        os.println(lm);
    }

    public static String createMessage(int type,String logName,String msg) {

        return(createMessage(type,logName,msg,true));
    }

    /**
     * Layout: [id name], then app=..., version=... and the log name, each followed by a comma,
     * then timestamp:TYPE:message. For example, thread 1 "main", no app or version, name db, type
     * 2 and msg x give "[1 main],db,<timestamp>:WARN:x".
     */
    public static
    String createMessage(int type,String logName,String msg,boolean displayThread) {

        StringBuffer sb = new StringBuffer(1024);

        if (displayThread) {

            Thread t = Thread.currentThread();

            sb.append("[");

            sb.append(t.getId());

            sb.append(" ");

            sb.append(t.getName());

            sb.append("]");

            sb.append(DELIMITER);
        }

        if (_app != null) { sb.append("app=").append(_app).append(DELIMITER); }
        if (_appVersion != null) { sb.append("version=").append(_appVersion).append(DELIMITER); }

        if (logName != null) {

            sb.append(logName);

            sb.append(DELIMITER);
        }

        sb.append(new SimpleDateFormat(DATE_FORMAT).format(SystemClock.currentDateAndTime()));

        sb.append(":");

        sb.append(typeToString(type));

        sb.append(":");

        sb.append(msg);

        return(sb.toString());
    }

    public OutputStream outputStream() { return(_stream); }

    /**
     * Flushes the PrintStream, then closes the underlying stream. Every failure is swallowed, and
     * _stream is cleared only after a successful close, so a failed close is tried again on the
     * next call.
     */
    public void close() {

        if (_stream != null) {

            try {

                try { _out.flush(); }
                catch (Throwable t) { }

                _stream.close();

                _stream = null;
            }
            catch (Throwable t) { }
        }
    }

    //------------------------------------------------------------------//
    //-- Listeners ------------------------------------------------------//
    //------------------------------------------------------------------//

    public synchronized void addListener(Listener l) { _listeners.add(l); }

    public synchronized void removeListener(Listener l) { _listeners.remove(l); }

    //------------------------------------------------------------------//
    //-- Options --------------------------------------------------------//
    //------------------------------------------------------------------//

    public void setUseFilters(boolean f) { _filter = f; }

    public void setDisplayThread(boolean dt) { _displayThread = dt; }

    public void setDisplayName(boolean dn) { _displayName = dn; }

    //------------------------------------------------------------------//
    //-- Misc -----------------------------------------------------------//
    //------------------------------------------------------------------//

    private static String escapeToken(String token) {

        // replaceAll takes a regex, but a lone quote has no special meaning in one, so each quote
        // is simply doubled.
        return token.replaceAll("\"", "\"\"");
    }

    /**
     * Codes outside 0 to 8 print as UNKNOWN here; they can reach this only through forceAdd or the
     * static helpers, since add indexes ENABLED first.
     */
    private static String typeToString(int type) {

        switch (type) {

            case TYPE_AUTHENTICATION: return("AUTH");
            case TYPE_ERROR: return("ERROR");
            case TYPE_WARNING: return("WARN");
            case TYPE_INFORMATION: return("INFO");
            case TYPE_INBOUND: return("IN");
            case TYPE_OUTBOUND: return("OUT");
            case TYPE_EXEC_TIME: return("EXEC-TIME");
            case TYPE_NESTED: return("NESTED");
            case TYPE_DEBUG: return("DEBUG");
        }

        return("UNKNOWN");
    }

    //------------------------------------------------------------------//
    //-- Interface: Listener --------------------------------------------//
    //------------------------------------------------------------------//

    public interface
    Listener {

        /**
         * Called synchronously with the formatted line, once for each line that forceAdd writes.
         */
        void logged(Log l,String lm);
    }

    public static final String UTF_8 = "UTF-8";

    /**
     * These codes also serve as indexes into ENABLED and must stay within its nine slots.
     */
    public static final int TYPE_AUTHENTICATION = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_INFORMATION = 3;
    public static final int TYPE_INBOUND = 4;
    public static final int TYPE_OUTBOUND = 5;
    public static final int TYPE_EXEC_TIME = 6;
    public static final int TYPE_NESTED = 7;
    public static final int TYPE_DEBUG = 8;

    public static final String DELIMITER = ",";
    public static final String QUOTE = "\"";

    /**
     * One flag per type code, all on by default and shared by every Log in the process.
     */
    private static boolean[] ENABLED =
            { true,true,true,true,true,true, true, true, true };

    private String						_name;
    private OutputStream                _stream;
    private PrintStream					_out;
    private List<Listener>				_listeners = new ArrayList<Listener>();
    private boolean						_filter = true;
    private boolean						_displayThread = true;
    private boolean						_displayName = true;

    /**
     * Static, so set once for the whole process and added to every plain message.
     */
    private static String _app = null;
    private static String _appVersion = null;
}
