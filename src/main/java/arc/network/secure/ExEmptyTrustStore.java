/*
 * Checked certificate exception with a fixed message, for a KeyStore that holds no trusted
 * certificates.
 */
package arc.network.secure;

import java.security.cert.CertificateException;

public class ExEmptyTrustStore extends CertificateException {
    public ExEmptyTrustStore() {
        super("KeyStore contains no trusted certificates");
    }
}
