/*
 * Unchecked exception for an operation with no implementation; it requires a message.
 */
package arc.exception;

public class NotImplementedException extends RuntimeException {

    public NotImplementedException(String m) {
        super(m);
    }

}
