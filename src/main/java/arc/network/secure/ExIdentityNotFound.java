/*
 * Unchecked error for an identity lookup that found nothing. Its three messages cover an empty set
 * of identities, an unknown alias, and no match for a certificate's subject DN.
 */
package arc.network.secure;

import java.security.cert.X509Certificate;

public class ExIdentityNotFound extends RuntimeException {
    public ExIdentityNotFound() {
        super("There are no identities available.");
    }

    public ExIdentityNotFound(String id) {
        super(String.format("No X.509 identity found with alias '%s'.",id));
    }

    public ExIdentityNotFound(X509Certificate certificate) {
        super(String.format("No X.509 identity found matching certificate '%s'.",
                            certificate.getSubjectDN()));
    }

}
