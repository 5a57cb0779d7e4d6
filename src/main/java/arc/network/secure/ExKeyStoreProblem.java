package arc.network.secure;

/**
 * Thrown when a problem occurs while interacting with a KeyStore.
 */
public class ExKeyStoreProblem extends RuntimeException {
    /**
     * Used for keystore access failures. The message may be just the alias involved.
     */
    public ExKeyStoreProblem(String message, Throwable cause) {
        super(message, cause);
    }
}
