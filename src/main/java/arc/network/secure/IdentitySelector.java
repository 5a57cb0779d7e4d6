package arc.network.secure;

/**
 * Identity lookup details, set per thread on the identity repository.
 */
public class IdentitySelector {
    /**
     * Either field may be null. With neither set, IdentityRepository uses its default alias and
     * then the first private key.
     */
    private String _id;
    private String _cn;

    public IdentitySelector() {
    }

    /**
     * If both are given, id wins and cn is ignored.
     */
    public IdentitySelector(String id, String cn) {
        _id = id;
        _cn = cn;
    }

    /**
     * The ID of the identity to load from the key store manager.
     * If both ID and common name (cn) are provided, this trumps common name.
     */
    public String id() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * The common name of the content to look up and use as an identity.
     * This name will be used  only when no string-based ID is provided.
     */
    public String commonName() {
        return _cn;
    }

    /**
     * The common name of the content to look up and use as an identity.
     * This name will be used  only when no string-based ID is provided.
     */
    public void setCommonName(String cn) {
        _cn = cn;
    }
}
