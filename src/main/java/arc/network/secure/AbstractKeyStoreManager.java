/*
 * Wraps a KeyStore that a subclass supplies through keyStore() and password(), and adds numeric
 * alias allocation, entry lookup and changes, and X.509 key and trust managers that are built only
 * when first asked for. Each method that changes the store writes to it and then calls markDirty.
 * That drops the cached managers, so the next keyManager() or trustManager() call rebuilds them
 * from the changed store. Failures are rethrown as the unchecked ExKeyStoreProblem. Most public
 * methods synchronize on the manager, so alias counting, changes and cache resets do not
 * interleave.
 */
package arc.network.secure;

import arc.utils.NumberUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A KeyStore management class.
 */
public abstract class AbstractKeyStoreManager implements KeyStoreManager {

    /**
     * Next numeric alias to hand out. It stays null until the first allocateNextAlias call seeds
     * it from the store, and after that it only advances in memory.
     */
    private Long _nextAlias;
    /**
     * Cached managers. Null means the next keyManager() or trustManager() call builds a fresh one
     * from the current store contents.
     */
    private X509KeyManager _keyManager;
    private X509TrustManager _trustManager;

    /**
     * @return The KeyStore on which this KeyStoreManager is acting
     */
    protected abstract KeyStore keyStore();

    /**
     * @return The Password used to open the KeyStore, if applicable
     */
    protected abstract Password password();

    public synchronized String allocateNextAlias() {
        if (_nextAlias == null) {
            // The store is scanned once only, to seed the counter. For example, aliases "3", "10"
            // and "abc" seed 11, so this call returns "11" and the next calls return "12", "13"
            // without reading the store again.
            _nextAlias = findLargestAlias() + 1;
        }

        String alias = String.valueOf(_nextAlias);
        _nextAlias++;
        return alias;
    }

    /**
     * Aliases that NumberUtil.isInteger rejects are skipped. A store with no numeric aliases
     * yields 0, so the first allocated alias is then "1".
     */
    private synchronized long findLargestAlias() {
        long largestAlias = 0;

        Enumeration<String> aliases = aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (NumberUtil.isInteger(alias)) {
                long number = Long.parseLong(alias);
                if (number > largestAlias) {
                    largestAlias = number;
                }
            }
        }

        return largestAlias;
    }

    public synchronized Enumeration<String> aliases() {
        try {
            return keyStore().aliases();
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }
    }

    /**
     * Returns true at the first alias whose entry is a PrivateKeyEntry, and false for an empty
     * store.
     */
    public boolean hasPrivateKeys() {
        KeyStore keyStore = keyStore();

        try {
            Enumeration<String> aliases = keyStore().aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.entryInstanceOf(alias,KeyStore.PrivateKeyEntry.class)) {
                    return true;
                }
            }
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }

        return false;
    }

    public boolean hasTrustedCertificates() {
        KeyStore keyStore = keyStore();

        try {
            Enumeration<String> aliases = keyStore().aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // KeyStore.getCertificate also returns the first certificate of a private key
                // entry's chain. So this is true for a store holding only key entries, not just
                // for trusted certificate entries.
                if (keyStore.getCertificate(alias) != null) {
                    return true;
                }
            }
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }

        return false;
    }

    public synchronized KeyStore.Entry findEntry(String alias) {
        try {
            KeyStore keyStore = keyStore();

            KeyStore.PasswordProtection password = null;
            // Trusted certificate entries are read with a null protection parameter. Every other
            // entry kind gets the store password, or a PasswordProtection wrapping null when
            // password() is null.
            if (!keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
                password = keyStorePassword();
            }
            return keyStore.getEntry(alias, password);
        } catch (Exception e) {
            throw new ExKeyStoreProblem(String.format("Could not retrieve key for alias %s", alias), e);
        }
    }

    public synchronized void setPrivateKeyEntry(String alias, KeyStore.PrivateKeyEntry storedEntry) {
        try {
            keyStore().setEntry(alias, storedEntry, keyStorePassword());
            // Clears the cached managers so that the next request sees the new entry.
            markDirty();
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem(String.format("Could not set KeyStore entry '%s'", alias), e);
        }
    }

    public synchronized void deleteEntry(String alias) {
        try {
            keyStore().deleteEntry(alias);
            markDirty();
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem(alias, e);
        }
    }

    public synchronized X509Certificate findCertificate(String alias) {
        try {
            // Returns null for an unknown alias. A certificate that is not X.509 fails the cast,
            // and that failure is rethrown as ExKeyStoreProblem.
            return (X509Certificate) keyStore().getCertificate(alias);
        } catch (Exception e) {
            throw new ExKeyStoreProblem(String.format("Could not retrieve certificate for alias %s", alias), e);
        }
    }

    public synchronized void setCertificateEntry(String alias, Certificate certificate) {
        try {
            keyStore().setCertificateEntry(alias, certificate);
            markDirty();
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem(String.format("Could not set Certificate entry '%s'", alias), e);
        }
    }

    public synchronized X509KeyManager keyManager() {
        if (_keyManager == null) {
            _keyManager = createKeyManager();
        }
        return _keyManager;
    }

    private X509KeyManager createKeyManager() {
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // When the password is null, the factory is initialized with a null password;
            // otherwise it gets the password's characters.
            if (password() == null) {
                keyManagerFactory.init(keyStore(), null);
            } else {
                keyManagerFactory.init(keyStore(), password().toCharArray());
            }

            KeyManager[] baseKeyManagers = keyManagerFactory.getKeyManagers();
            // Only the first manager the factory returns is used. If it is not X.509, the cast
            // failure ends up as ExKeyStoreProblem.
            return (X509KeyManager) baseKeyManagers[0];
        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not create KeyManager", e);
        }
    }

    public synchronized X509TrustManager trustManager() {
        if (_trustManager == null) {
            _trustManager = createTrustManager();
        }
        return _trustManager;
    }


    private X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore());

            TrustManager[] baseTrustManagers = trustManagerFactory.getTrustManagers();
            return (X509TrustManager)baseTrustManagers[0];
        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not create TrustManager", e);
        }
    }

    /**
     * Every change method in this class calls this after writing, so managers created earlier are
     * never handed out again.
     */
    protected synchronized void markDirty() {
        _trustManager = null;
        _keyManager = null;
    }

    private KeyStore.PasswordProtection keyStorePassword() {
        password();

        if (password() == null) {
            return new KeyStore.PasswordProtection(null);
        } else {
            return new KeyStore.PasswordProtection(password().toCharArray());
        }
    }
}
