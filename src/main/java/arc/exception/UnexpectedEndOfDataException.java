/*
 * An IOException for input that ends before the expected data is complete. The message and cause
 * are optional.
 */
package arc.exception;

import java.io.IOException;

public class UnexpectedEndOfDataException extends IOException {
    public UnexpectedEndOfDataException() {

    }

    public UnexpectedEndOfDataException(String msg) {
        super(msg);
    }

    public UnexpectedEndOfDataException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
