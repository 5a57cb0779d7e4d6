/*
 * Checked throwable signalling an insufficient quota, with an optional chained cause.
 */
package arc.exception;

public class InsufficientQuotaException extends Throwable {
    public InsufficientQuotaException(String msg) {
        super(msg);
    }

    public InsufficientQuotaException(String msg, Throwable t) {
        super(msg, t);
    }
}
