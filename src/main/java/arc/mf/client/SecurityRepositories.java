package arc.mf.client;

import arc.exception.ThrowableUtil;
import arc.mf.client.config.ConfigurationManager;
import arc.network.secure.IdentityRepository;
import arc.network.secure.KeyStoreManager;
import arc.network.secure.KeyStoreManagerFactory;
import arc.network.secure.TrustRepository;
import arc.utils.ObjectUtil;

/**
 * A class to return instances of IdentityRepository and TrustRepository.
 *
 */
public class SecurityRepositories {
    private static IdentityRepository _identityRepository;
    private static TrustRepository _trustRepository;
    private static boolean _initialisedRepositories;
    /**
     * Selects which store backs the trust repository. It starts as ATERM and changes only through
     * the two load methods below.
     */
    private static KeyStore _trustStore = KeyStore.ATERM;

    private enum KeyStore {
        JAVA,
        ATERM;
    }

    /**
     * @return A thread-safe singleton instance of the IdentityRepository
     */
    public static synchronized IdentityRepository identityRepository() {
        initialiseSecurityRepositories();
        return _identityRepository;
    }

    /**
     * @return A thread-safe singleton instance of the TrustRepository
     */
    public static synchronized TrustRepository trustRepository() {
        initialiseSecurityRepositories();
        return _trustRepository;
    }

    /**
     * Loads both repositories once, on first use. Callers must hold the class lock, as
     * identityRepository and trustRepository do.
     */
    private static void initialiseSecurityRepositories()
    {
        if (!_initialisedRepositories)
        {
            loadIdentityRepo();
            loadTrustRepo(_trustStore);
            _initialisedRepositories = true;
        }
    }

    /**
     * Loads the identity store, which is always aterm format
     */
    private static void loadIdentityRepo()
    {
        // The identity store is always ATERM, whatever trust store is selected.
        _identityRepository = new IdentityRepository(keyStoreManager(KeyStore.ATERM));
    }

    private static KeyStoreManager keyStoreManager(KeyStore keyStoretype) {
        KeyStoreConfigurationFactory configurationFactory = new KeyStoreConfigurationFactory(new ConfigurationManager());

        KeyStoreManager keyStoreManager = null;
        // Any other type leaves the manager null.
        if (keyStoretype == KeyStore.ATERM) {
            keyStoreManager = new KeyStoreManagerFactory().createManager(configurationFactory.createConfiguration());
        } else if (keyStoretype == KeyStore.JAVA) {
            keyStoreManager = new KeyStoreManagerFactory().createManager(configurationFactory.createJavaKeyStoreConfiguration());
        }
        return keyStoreManager;
    }
    
    /**
     * Updates the trust store repository, either to the Java or aterm store.
     * @param storeType
     */
    private static void loadTrustRepo(KeyStore storeType)
    {
        KeyStoreManager trustStoreManager = null;
        
        switch (storeType)
        {
        case JAVA:
            trustStoreManager = keyStoreManager(KeyStore.JAVA);
            break;
        case ATERM:
            trustStoreManager = keyStoreManager(KeyStore.ATERM);
            break;
        default:
            // Cannot be reached with JAVA or ATERM; those are the only values of KeyStore.
            ThrowableUtil.rethrowAsUnchecked(new Exception("Unsupported trust store type: " +  storeType));
        }
        
        // Replaces the repository object. References from earlier trustRepository calls keep the
        // old store.
        _trustRepository = new TrustRepository(trustStoreManager);
    }

    /**
     * Switches the trust repository to the Java system trust store and loads it.
     */
    public static void loadJavaSystemTrustRepository()
    {
        setTrustStoreAndReload(KeyStore.JAVA);
    }
    
    /**
     * Switches the trust store repository to the aterm trust store and loads it.
     */
    public static void loadAtermTrustRepository()
    {
        setTrustStoreAndReload(KeyStore.ATERM);
    }

    /**
     * Selecting the store already in use returns false and reloads nothing. A switch made before
     * first use is loaded here, then the trust repository is loaded once more by
     * initialiseSecurityRepositories.
     */
    private static synchronized boolean setTrustStoreAndReload(KeyStore storeType)
    {
        if (ObjectUtil.equals(_trustStore, storeType))
        {
            // No change, so no-op
            return false;
        }
        
        // Update the type 
        _trustStore = storeType;
        // And reload
        loadTrustRepo(storeType);
        // Success
        return true;
    }
}
