/*
 * Checked throwable signalling insufficient space, with an optional chained cause.
 */
package arc.exception;

public class InsufficientSpaceException extends Throwable {

    public InsufficientSpaceException(String msg) {
        super(msg);
    }

    public InsufficientSpaceException(String msg, Throwable t) {
        super(msg, t);
    }
}
