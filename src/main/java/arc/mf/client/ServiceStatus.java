/*
 * Parses a service status element into read-only fields: service type, start time, state,
 * execution time, counters and activity. Missing counts default to -1 and failed to 0. When no
 * completed count is present, evaluated, and processed if still missing, are read from attributes
 * of total instead.
 */
package arc.mf.client;

import arc.xml.XmlDoc;

import java.util.Date;

public class ServiceStatus {

    public static enum State {

        PENDING, EXECUTING, COMPLETE, ABORT_PENDING, ABORTED, FAILED, SUSPENDED;

        /**
         * Produces the lower-case hyphenated names the constructor parses, e.g. ABORT_PENDING
         * gives abort-pending.
         */
        @Override
        public String toString() {
            switch (this) {
            case PENDING:
                return "pending";
            case EXECUTING:
                return "executing";
            case COMPLETE:
                return "complete";
            case ABORT_PENDING:
                return "abort-pending";
            case ABORTED:
                return "aborted";
            case FAILED:
                return "failed";
            case SUSPENDED:
                return "suspended";
            default:
                return "unknown";
            }
        }
    }

    private String _service;
    private Date _start;
    private State _state;
    private double _duration;
    private long _total;
    private long _processed;
    private long _completed;
    private long _evaluated = -1;
    private long _failed;
    private String _activity;

    protected ServiceStatus(XmlDoc.Element xe) throws Throwable {
        _service = xe.value("@type");
        _start = xe.dateValue("start-time");
        String state = xe.value("state");
        // The state element is required, since equals is called on its value; a value not listed
        // here leaves _state null.
        if (state.equals("pending")) {
            _state = State.PENDING;
        } else if (state.equals("executing")) {
            _state = State.EXECUTING;
        } else if (state.equals("complete")) {
            _state = State.COMPLETE;
        } else if (state.equals("abort-pending")) {
            _state = State.ABORT_PENDING;
        } else if (state.equals("aborted")) {
            _state = State.ABORTED;
        } else if (state.equals("failed")) {
            _state = State.FAILED;
        } else if (state.equals("suspended")) {
            _state = State.SUSPENDED;
        }
        _duration = xe.doubleValue("exec-time", 0);
        _total = xe.longValue("total", -1);
        _processed = xe.longValue("processed", -1);
        _completed = xe.longValue("completed", -1);
        // Example: with no completed element, a total element carrying evaluated 4 and processed 3
        // gives evaluated 4, and processed 3 when no processed element exists.
        if (_completed == -1) {
            _evaluated = xe.longValue("total/@evaluated", -1);
            if (_processed == -1) {
                _processed = xe.longValue("total/@processed", -1);
            }
        }
        _failed = xe.longValue("failed", 0);
        _activity = xe.value("activity");
    }

    public String service() {
        return _service;
    }

    public Date startTime() {
        return _start;
    }

    public State state() {
        return _state;
    }

    public double duration() {
        return _duration;
    }

    public String activity() {
        return _activity;
    }

    public boolean counting() {
        // True only when an evaluated count was read.
        return _evaluated == -1 ? false : true;
    }

    public long processed() {
        return _processed;
    }

    public long total() {
        return _total;
    }

    public long evaluated() {
        return _evaluated;
    }

    public long completed() {
        return _completed;
    }

    public long failed() {
        return _failed;
    }
}
