// Stand-in for the remote data server, which can't be had here: the requests running in each session, and named server tasks.
package stubs.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Running requests are kept under their session and sequence number while they execute, so that
 * another connection of the session can describe or abort them.
 */
class Tasks {

    static final String EX_ABORTED = "arc.utils.Task$ExAborted";

    static class Task {
        final String service;
        final long seq;
        final long start = System.currentTimeMillis();
        volatile String state = "executing";
        volatile String activity;

        Task(String service, long seq) {
            this.service = service;
            this.seq = seq;
        }

        /**
         * Called by long-running services between steps.
         */
        void checkAborted() throws Call.Failure {
            if (state.equals("abort-pending")) {
                state = "aborted";
                throw new Call.Failure(EX_ABORTED, "The request " + seq + " (" + service + ") was aborted");
            }
        }
    }

    private final Map<String, Task> _running = new HashMap<String, Task>();
    private final Set<Long> _named = new HashSet<Long>();
    private long _nextNamed = 1;

    synchronized Task begin(String session, long seq, String service) {
        Task t = new Task(service, seq);
        _running.put(session + ":" + seq, t);
        return t;
    }

    synchronized void end(String session, Task t) {
        _running.remove(session + ":" + t.seq);
    }

    synchronized Task running(String session, long seq) {
        return _running.get(session + ":" + seq);
    }

    /**
     * Marks the request to be aborted; it stops at its next check.
     */
    synchronized boolean abort(String session, long seq) {
        Task t = _running.get(session + ":" + seq);
        if (t == null) {
            return false;
        }
        t.state = "abort-pending";
        return true;
    }

    synchronized long beginNamed() {
        long id = _nextNamed++;
        _named.add(id);
        return id;
    }

    synchronized void named(long id) throws Call.Failure {
        if (!_named.contains(id)) {
            throw new Call.Failure(Services.EX_INVALID_ARGUMENT, "No server task with id " + id);
        }
    }

    synchronized void endNamed(long id) throws Call.Failure {
        named(id);
        _named.remove(id);
    }

}
