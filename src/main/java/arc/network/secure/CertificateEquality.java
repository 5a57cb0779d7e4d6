package arc.network.secure;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * Basic Certificate equality checker. Two certificates are the same if their principals match.
 */
public class CertificateEquality implements EqualityChecker<X509Certificate> {

    /**
     * Only the subject DN is compared. Two different certificates with the same subject count as
     * equal.
     */
    public boolean equals(X509Certificate left, X509Certificate right) {
        Principal storedPrincipal = left.getSubjectDN();
        Principal principal = right.getSubjectDN();
        return storedPrincipal.equals(principal);
    }
}
