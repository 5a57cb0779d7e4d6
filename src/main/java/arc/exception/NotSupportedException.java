/*
 * Checked throwable for an unsupported operation, carrying only a message.
 */
package arc.exception;

public class NotSupportedException extends Throwable {

    public NotSupportedException(String msg) {
        super(msg);
    }

}
