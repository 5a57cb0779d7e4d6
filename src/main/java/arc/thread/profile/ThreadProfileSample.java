/*
 * One snapshot of a thread: its state and its stack frames, innermost first, read at a single
 * moment.
 */
package arc.thread.profile;

public class ThreadProfileSample {

    private Thread.State _state;
    private StackTraceElement[] _stack;

    public ThreadProfileSample(Thread.State state, StackTraceElement[] stack) {
        super();

        this._state = state;
        this._stack = stack;
    }

    public Thread.State state() {
        return this._state;
    }

    public StackTraceElement[] stack() {
        return this._stack;
    }
}
