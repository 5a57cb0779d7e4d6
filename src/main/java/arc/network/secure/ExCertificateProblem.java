package arc.network.secure;

/**
 * Thrown when a problem occurs while dealing with certificates.
 */
public class ExCertificateProblem extends RuntimeException {
    public ExCertificateProblem(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying certificate or key error.
     */
    public ExCertificateProblem(String message, Throwable cause) {
        super(message, cause);
    }
}
