package arc.exception;

/**
 * Indicates that the failure of an operation was transient.
 *
 */
public class TransientFailure extends Throwable {

    public TransientFailure(Throwable cause) {
        // cause must not be null, since its message is read here.
        super("Transient failure: " + cause.getMessage(), cause);
    }

    public TransientFailure(String msg, Throwable cause) {
        super(msg, cause);
    }

    public Throwable cause() {
        return super.getCause();
    }
}
