package arc.network.secure;

import java.io.File;

/**
 * Configuration required for constructing keystores and truststores
 */
public interface KeyStoreConfiguration {
    /**
     * @return String representing the keystore type, for example "JAVA", "JKS", "PKCS12"
     */
    String keystoreType();

    /**
     * @return File object pointing to the keystore
     */
    File getStoreFile();

    /**
     * @return The keystore password, may be null
     */
    Password getStorePassword();
}
