package arc.network.secure;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * A default SecureIdentity implementation.
 */
public class DefaultSecureIdentity implements SecureIdentity, Comparable<SecureIdentity> {
    private static final AliasComparator _comparator = new AliasComparator();

    private final String _id;
    private final String _context;
    private final Key _key;
    private final X509Certificate[] _certificates;

    /**
     * Constructor.
     *
     * @param id           The identity
     * @param context      The identity's context
     * @param key          The key for the identity
     * @param certificates The certificate chain for the identity
     */
    public DefaultSecureIdentity(String id, String context, Key key, X509Certificate[] certificates) {
        _id = id;
        _context = context;
        _key = key;
        _certificates = certificates;
    }

    @Override
    public String id() {
        return _id;
    }

    @Override
    public String context() {
        return _context;
    }

    @Override
    public Key key() {
        return _key;
    }

    @Override
    public X509Certificate certificate() {
        // The first element of the chain is taken as the identity's own certificate. An empty
        // chain throws here.
        return _certificates[0];
    }

    @Override
    public X509Certificate[] certificateChain() {
        return _certificates;
    }

    @Override
    public boolean isValid() {
        // Every certificate in the chain must be within its validity period at the current time.
        return CertificateUtil.isValid(_certificates);
    }

    @Override
    public int compareTo(SecureIdentity other) {
        // Orders identities by id with AliasComparator, so numeric ids come after named ones.
        return _comparator.compare(id(),other.id());
    }

}
