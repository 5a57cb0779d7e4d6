/*
 * Points a key store configuration at the Java runtime's trust store. The file comes from the
 * javax.net.ssl.trustStore system property when it is set, and otherwise from jssecacerts or
 * cacerts under java.home's lib/security directory. The password from
 * javax.net.ssl.trustStorePassword replaces the constructor's password, but only when the
 * property-named file exists. The type is always "JAVA", which KeyStoreManagerFactory matches
 * without regard to case and sends to its Java-specific manager.
 */
package arc.network.secure;

import arc.exception.ThrowableUtil;
import arc.utils.FileUtil;

import java.io.File;

/**
 * Key store configuration for the Java runtime's trust store.
 */
public class JavaKeyStoreConfiguration implements KeyStoreConfiguration {
    private static final String TYPE = "JAVA";
    private Password _password;

    public JavaKeyStoreConfiguration(Password password) {
        _password = password;
    }

    @Override
    public File getStoreFile() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        File file = null;
        // When the property is set but its file is missing, the result is null; there is no
        // fallback to the runtime's security directory.
        if (trustStore != null) {
            file = new File(trustStore);
            if (fileExists(file)) {
                return file;
            }
            else {
                return null;
            }
        }
        else {
            file = new File(getDir(), "jssecacerts");
            // jssecacerts takes precedence, and cacerts is tried only when it is absent.
            if (!fileExists(file)) {
                file = new File(getDir(), "cacerts");
            }
            if (!fileExists(file)) {
                ThrowableUtil.rethrowAsUnchecked(new Exception("SSL cipher suite is anonymous, does not perform any authentication, and thus does not need a truststore"));
            }
            return file;
        }
    }

    private static boolean fileExists(File file) {
        if (file == null) {
            return false;
        }

        if (!FileUtil.exists(file)) {
            return false;
        }

        return true;
    }

    private static File getDir() {
        String javaProperty = System.getProperty("java.home");
        File javaDir = null;
        String sep = File.separator;
        if (javaProperty != null) {
            // The child path starts with a separator, yet File still joins it under java.home,
            // giving java.home/lib/security.
            javaDir = new File(javaProperty, sep + "lib" + sep + "security" + sep);
        }
        else {
            ThrowableUtil.rethrowAsUnchecked(new Exception("System propety JAVA_HOME is not set."));
        }

        return javaDir;
    }

    @Override
    public String keystoreType() {
        return TYPE;
    }

    @Override
    public Password getStorePassword() {
        String trustStore = System.getProperty( "javax.net.ssl.trustStore" );
        File file = null;
        if (trustStore != null) {
            file = new File(trustStore);

            if (fileExists( file )) {
                String password = System.getProperty( "javax.net.ssl.trustStorePassword" );
                if (password != null) {
                    // The property's characters are wrapped in an EncryptedPassword, and the field
                    // is overwritten, so the constructor's password is no longer kept.
                    _password = new EncryptedPassword(password.toCharArray());
                }
                else {
                    // An existing trust store file with no password property clears the field, so
                    // this call and any later call return null.
                    _password = null;
                }

            }
        }
        return _password;
    }

}
