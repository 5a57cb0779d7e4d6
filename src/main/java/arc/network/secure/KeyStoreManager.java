/*
 * Manages key store entries by alias, exposes key and trust managers, and persists changes through
 * save. IdentityRepository changes an entry and then saves it, putting the old entry back when
 * save throws.
 */
package arc.network.secure;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public interface KeyStoreManager {

    X509KeyManager keyManager();
    X509TrustManager trustManager();
    void save() throws ExKeyStoreProblem;
    String allocateNextAlias();
    Enumeration<String> aliases();
    boolean hasTrustedCertificates();
    X509Certificate findCertificate(String alias);
    void setCertificateEntry(String alias, Certificate cert);
    boolean hasPrivateKeys();
    void setPrivateKeyEntry(String alias, KeyStore.PrivateKeyEntry pke);
    KeyStore.Entry findEntry(String alias);
    void deleteEntry(String alias);

}
