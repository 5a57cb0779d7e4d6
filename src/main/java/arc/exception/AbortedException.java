package arc.exception;

/**
 *  Thrown when an operation is aborted.
 */
public class AbortedException extends RuntimeException {

    /**
     * Unchecked, so it can pass through methods that declare no exceptions.
     */
    public AbortedException() {
        super("Operation aborted");
    }

    public AbortedException(String msg) {
        super(msg);
    }
}
