package arc.exception;

import java.io.IOException;

/** Rethrow an IOException as a runtime exception */
public class RuntimeIoException extends WrappedException {

    /**
     * The IOException is handed on to WrappedException together with the message.
     */
    public RuntimeIoException(String message, IOException cause) {
        super(message, cause);
    }

    public RuntimeIoException(IOException cause) {
        super(cause);
    }
}
