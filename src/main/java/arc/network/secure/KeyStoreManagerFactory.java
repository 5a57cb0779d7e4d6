/*
 * Chooses a KeyStoreManager implementation from a configuration's type. KEYCHAINSTORE and JAVA,
 * matched without regard to case, get dedicated managers; any other type gets a
 * FileBackedKeyStoreManager over the configured file and password.
 */
package arc.network.secure;

import java.io.File;
import java.security.KeyStore;

/**
 * Creates key store managers from a key store configuration.
 */
public class KeyStoreManagerFactory {

    // key store types handled by dedicated managers
    private enum ExternalStore {
        KEYCHAINSTORE,
        JAVA;

        public static ExternalStore valueFor(String v) {
            if (v == null) {
                return null;
            }

            // Unknown names return null, which equals neither constant, so those types reach the
            // final else branch.
            for (ExternalStore ts : values()) {
                if (ts.name().equalsIgnoreCase(v)) {
                    return ts;
                }
            }

            return null;
        }
    }

    public KeyStoreManagerFactory(){}

    public KeyStoreManager createManager(KeyStoreConfiguration configuration) {

        String type = configuration.keystoreType();
        if (type == null) {
            // A null type becomes the platform's default KeyStore type.
            type = KeyStore.getDefaultType();
        }
        // The file and password are read before the type is checked, so getStoreFile runs even for
        // keychain stores, which ignore it.
        File storeFile = configuration.getStoreFile();
        Password password = configuration.getStorePassword();

        KeyStoreManager manager;
        if (ExternalStore.valueFor(type) == ExternalStore.KEYCHAINSTORE) {
            manager = new ExternalKeyStoreManager(type);
        }
        else if (ExternalStore.valueFor(type) == ExternalStore.JAVA) {
            manager = new FileBackedJavaKeyStoreManager(storeFile, password);
        }
        else {
            manager = new FileBackedKeyStoreManager(type, storeFile, password);
        }

        return manager;

    }

}
