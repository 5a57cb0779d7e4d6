/*
 * An IOException marking a failure as transient. Every constructor prefixes the message with
 * "Transient I/O failure" and adds any given reason after a colon.
 */
package arc.exception;

import java.io.IOException;

public class TransientIOFailure extends IOException {

    public TransientIOFailure(Throwable cause) {
        super("Transient I/O failure", cause);
    }

    public TransientIOFailure(String msg, Throwable cause) {
        super("Transient I/O failure: " + msg, cause);
    }

    public TransientIOFailure(String reason) {
        super("Transient I/O failure: " + reason);
    }

}
