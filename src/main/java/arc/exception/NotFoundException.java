/*
 * Checked throwable for a not-found condition, with an optional message.
 */
package arc.exception;

public class NotFoundException extends Throwable {

    public NotFoundException() {
    }

    public NotFoundException(String msg) {
        super(msg);
    }

}
