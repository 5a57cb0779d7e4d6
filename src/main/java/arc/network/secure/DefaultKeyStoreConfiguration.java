/*
 * Holds the store type, file and password given at construction and returns them unchanged from
 * its accessors.
 */
package arc.network.secure;

import java.io.File;

/**
 * A default implementation of a KeyStore configuration.
 */
public class DefaultKeyStoreConfiguration implements KeyStoreConfiguration {
    private final String _type;
    private final File _file;
    private final Password _password;

    public DefaultKeyStoreConfiguration(File file, Password password) {
        // The two-argument form leaves the type null.
        this(null,file,password);
    }

    public DefaultKeyStoreConfiguration(String type, File file, Password password) {
        _type = type;
        _file = file;
        _password = password;
    }

    public String keystoreType() {
        return _type;
    }

    public File getStoreFile() {
        return _file;
    }

    public Password getStorePassword() {
        return _password;
    }
}
