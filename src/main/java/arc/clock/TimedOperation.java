/*
 * A unit of work that SystemClock.timeInMilliSecs times by running execute once.
 */
package arc.clock;

public interface TimedOperation {
    public void execute() throws Throwable;
}
