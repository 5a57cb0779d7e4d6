/*
 * Checked throwable for a disallowed operation; ExNotAuthorized extends it.
 */
package arc.exception;

public class NotPermittedException extends Throwable {
    public NotPermittedException(String msg) {
        super(msg);
    }
}
