/*
 * Checked throwable signalling a lack of space. Both the message and the cause are optional.
 */
package arc.exception;

public class NoSpaceException extends Throwable {

    public NoSpaceException() {
    }

    public NoSpaceException(String msg) {
        super(msg);
    }

    public NoSpaceException(String msg, Throwable t) {
        super(msg, t);
    }

}
