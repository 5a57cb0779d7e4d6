/*
 * Builds key store settings from the configuration manager: createConfiguration reads the
 * key-store section and createJavaKeyStoreConfiguration reads the java-key-store section. A
 * missing section yields built-in defaults. Inside a section, each absent element falls back to
 * its own default, so a section with only a file still gets the default password. A configured
 * password is wrapped as an EncryptedPassword, while the defaults are unencrypted constants, and
 * each store kind has its own default.
 */
package arc.mf.client;

import arc.exception.ThrowableUtil;
import arc.mf.client.config.ConfigurationManager;
import arc.mf.client.config.XmlConfiguration;
import arc.network.secure.DefaultKeyStoreConfiguration;
import arc.network.secure.EncryptedPassword;
import arc.network.secure.JavaKeyStoreConfiguration;
import arc.network.secure.KeyStoreConfiguration;
import arc.network.secure.Password;
import arc.network.secure.UnencryptedPassword;
import arc.xml.XmlDoc;

import java.io.File;

public class KeyStoreConfigurationFactory {
    /**
     * Selects which default password applies when none is configured.
     */
    private enum KeyStore {
        JAVA,ATERM
    }

    private static final Password DEFAULT_PASSWORD = new UnencryptedPassword("password".toCharArray());
    private static final Password DEFAULT_JAVA_STORE_PASSWORD = new UnencryptedPassword("changeit".toCharArray());

    private final ConfigurationManager _configurationManager;

    public KeyStoreConfigurationFactory(ConfigurationManager configurationManager) {

        _configurationManager = configurationManager;
    }

    public KeyStoreConfiguration createConfiguration() {

        final XmlConfiguration xmlConfiguration = _configurationManager.getConfiguration("key-store");
        final XmlDoc.Element rootElement = xmlConfiguration.rootElement();
        if (rootElement == null) {
            // No configuration: use the default store file and password
            return new DefaultKeyStoreConfiguration(getDefaultKeyStoreFile(), DEFAULT_PASSWORD);
        }

        // Type may be null when the section has no type element; it is passed on as is.
        final String keyStoreType = getStringValue(rootElement, "type");
        final File keyStoreFile = getKeyStoreFile(rootElement);
        final Password password = getPassword(rootElement);

        return new DefaultKeyStoreConfiguration(keyStoreType, keyStoreFile, password);
    }

    public KeyStoreConfiguration createJavaKeyStoreConfiguration() {
        final XmlConfiguration xmlConfiguration = _configurationManager.getConfiguration("java-key-store");
        final XmlDoc.Element rootElement = xmlConfiguration.rootElement();
        if (rootElement == null) {
            // No configuration: use the default Java store password
            return new JavaKeyStoreConfiguration(DEFAULT_JAVA_STORE_PASSWORD);
        }
        final Password password = getPassword(rootElement,KeyStore.JAVA);
        return new JavaKeyStoreConfiguration(password);
    }

    private Password getPassword(XmlDoc.Element rootElement) {
        return getPassword(rootElement,KeyStore.ATERM);
    }

    /**
     * Example: a java-key-store section without a password element gets the Java default, while a
     * key-store section gets the general default. A value that is present is always treated as
     * already encrypted.
     */
    private Password getPassword(XmlDoc.Element rootElement,KeyStore storeType) {

        final String passwordString = getStringValue(rootElement, "password");
        if (passwordString == null) {
            if(storeType == KeyStore.ATERM) {
                return DEFAULT_PASSWORD;
            } else if (storeType == KeyStore.JAVA) {
                return DEFAULT_JAVA_STORE_PASSWORD;
            }
        }
        return new EncryptedPassword(passwordString.toCharArray());
    }

    /**
     * A configured file name is used as given, relative paths included; otherwise the certs config
     * file is used.
     */
    private File getKeyStoreFile(XmlDoc.Element rootElement) {

        final String fileName = getStringValue(rootElement, "file");
        if (fileName == null) {
            return getDefaultKeyStoreFile();
        }

        return new File(fileName);
    }

    private File getDefaultKeyStoreFile() {

        return _configurationManager.getConfigFile("certs");
    }

    /**
     * Returns null when the element is missing and the element's own value otherwise. Lookup
     * failures go to ThrowableUtil.rethrowError, and null is returned if that call comes back.
     */
    private String getStringValue(XmlDoc.Element rootElement, String elementName) {
        try {
            final XmlDoc.Element typeElement = rootElement.element(elementName);
            if(typeElement == null) {
                return null;
            }
            return typeElement.value();
        } catch (Throwable throwable) {
            ThrowableUtil.rethrowError(throwable);
            return null;
        }
    }
}
