/*
 * Fans every add and forceAdd call out to a list of logs. Each target is reached through a
 * LogSource whose log() is called again on every entry, so a source may return a different Log
 * over time. MultiLog has no stream of its own, and each target applies its own filtering,
 * formatting and listeners.
 */
package arc.streams.log;

import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class
MultiLog
        extends Log {

    public MultiLog(Log first,Log second) throws Throwable {

        this(sources(first,second));
    }

    public
    MultiLog(LogSource first,LogSource second) throws Throwable {

        this(ListUtil.list(new LogSource[]{first,second}));
    }

    public
    MultiLog(List<LogSource> logs) throws Throwable {

        // The null name and stream leave the inherited printing unused, since every entry method
        // below forwards instead.
        super(null,null);

        _logs = logs;
    }

    /**
     * Wraps fixed Log instances in sources that always return the same Log.
     */
    public static List<LogSource> sources(Log ... logs) {

        List<LogSource> sources = new ArrayList<LogSource>(logs.length);

        for (Log l : logs) sources.add(new LocalLogSource(l));

        return(sources);
    }

    /**
     * Not synchronized here; each target Log takes its own lock as it handles the forwarded call.
     */
    public void add(int type,String msg) {

        for (LogSource l : _logs) l.log().add(type,msg);
    }

    public void add(int type,String msg,Throwable t) {

        for (LogSource l : _logs) l.log().add(type,msg,t);
    }

    public void add(Throwable t) {

        for (LogSource l : _logs) l.log().add(t);
    }

    public void add(LogEntry logEntry) {

        for (LogSource l : _logs) l.log().add(logEntry);
    }

    public void forceAdd(int type,String msg) {

        for (LogSource l : _logs) l.log().forceAdd(type,msg);
    }

    public void forceAdd(int type,String msg,Throwable t) {

        for (LogSource l : _logs) l.log().forceAdd(type,msg,t);
    }

    public void forceAdd(LogEntry logEntry) {

        for (LogSource l : _logs) l.log().forceAdd(logEntry);
    }

    private List<LogSource>	_logs;

    private static
    class
    LocalLogSource
            implements LogSource {

        public LocalLogSource(Log log) { _log = log; }

        public Log log() { return(_log); }

        private Log	_log;
    }
}
