/*
 * Checked throwable for an unreachable target, optionally chaining the underlying cause.
 */
package arc.exception;

public class NotReachableException extends Throwable {

    public NotReachableException(String msg) {
        super(msg);
    }

    public NotReachableException(String msg, Throwable t) {
        super(msg, t);
    }

}
