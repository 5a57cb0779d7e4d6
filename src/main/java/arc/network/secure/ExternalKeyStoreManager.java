package arc.network.secure;

import java.security.KeyStore;

/**
 * An implementation of an AbstractKeyStoreManager for a KeyStore of a given type that is loaded and
 * stored without a stream or password.
 */
public class ExternalKeyStoreManager extends AbstractKeyStoreManager {

    private final String _keyStoreType;
    /**
     * Key entries are protected with whatever this password yields, since AbstractKeyStoreManager
     * builds entry protection from it.
     */
    private final Password _password = new UnusedPassword();
    private KeyStore _keyStore;

    /**
     * Constructor.
     *
     * @param keyStoreType The type of KeyStore used
     */
    public ExternalKeyStoreManager(String keyStoreType) {
        _keyStoreType = keyStoreType;
    }

    /**
     * Loaded on first use with no stream, so the store's contents come from its provider, not from
     * a file.
     */
    protected synchronized KeyStore keyStore() {
        if (_keyStore == null) {
            _keyStore = createKeyStore();
        }
        return _keyStore;
    }

    protected Password password() {
        return _password;
    }

    public void save() {
        try {
            // A null stream and password leave persistence to the KeyStore provider.
            keyStore().store(null,null);
        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not save KeyStore",e);
        }
    }

    private KeyStore createKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(_keyStoreType);
            keyStore.load(null,null);
            return keyStore;
        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not open KeyStore",e);
        }
    }

}
