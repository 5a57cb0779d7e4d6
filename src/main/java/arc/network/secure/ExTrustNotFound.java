/*
 * Unchecked error for a trusted-certificate lookup that found nothing, either by alias or by a
 * certificate's subject DN.
 */
package arc.network.secure;

import java.security.cert.X509Certificate;

public class ExTrustNotFound extends RuntimeException {
    public ExTrustNotFound(String id) {
        super(String.format("No X.509 certificate found with alias '%s'.",id));
    }

    public ExTrustNotFound(X509Certificate certificate) {
        super(String.format("No X.509 certificate found matching certificate '%s'.",
                            certificate.getSubjectDN()));
    }

}
