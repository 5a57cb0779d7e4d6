/*
 * Signals a failed authentication. When a message is given, it is prefixed with "Authentication
 * failure: ".
 */
package arc.exception;

public class AuthenticationException extends Throwable {

    public AuthenticationException() {
    }

    public AuthenticationException(String msg) {
        super("Authentication failure: " + msg);
    }

}
