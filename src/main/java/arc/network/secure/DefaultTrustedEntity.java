package arc.network.secure;

import java.security.cert.X509Certificate;

/**
 * Holds the details of an entity trusted by this host.
 */
public class DefaultTrustedEntity implements TrustedEntity,Comparable<TrustedEntity> {

    private static final AliasComparator _comparator = new AliasComparator();

    private final String _id;
    private final String _context;
    private final X509Certificate _certificate;

    /**
     * Constructor.
     *
     * @param id The entity identity
     * @param context The entity's context
     * @param certificate The entity's certificate
     */
    public DefaultTrustedEntity(String id, String context, X509Certificate certificate) {
        // The certificate may be null, in which case isValid returns false.
        _id = id;
        _context = context;
        _certificate = certificate;
    }

    /**
     * The entity identity
     *
     * @return The trusted certificate alias
     */
    public String id() {
        return _id;
    }

    /**
     * The entity's context
     *
     * @return The entity's context, as identified by the CN within the DN of the host's certificate
     */
    public String context() {
        return _context;
    }

    /**
     * The entity's certificate
     *
     * @return The entity's certificate
     */
    public X509Certificate certificate() {
        return _certificate;
    }

    /**
     * Validates the entity's certificate.
     *
     * @return True if certificate is valid; False otherwise
     */
    public boolean isValid() {
        return CertificateUtil.isValid(_certificate);
    }

    @Override
    public int compareTo(TrustedEntity other) {
        // Orders trusted entities by id in the same way as secure identities.
        return _comparator.compare(id(),other.id());
    }

}
