package arc.exception;

/**
 * Thrown when an item to be created already exists.
 */
public class AlreadyExistsException extends Exception {

    /**
     * A checked Exception, unlike siblings here that extend Throwable directly.
     */
    public AlreadyExistsException(String msg) {
        super(msg);
    }
}
