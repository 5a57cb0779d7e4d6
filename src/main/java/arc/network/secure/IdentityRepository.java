package arc.network.secure;

import arc.utils.StringUtil;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Store and manage identities and retrieve keys and trust information.
 */
public class IdentityRepository implements KeyManagerProvider {

    /**
     * Public and static, so it is shared by every repository and every DelegatingX509KeyManager.
     * Setting it changes key selection for the whole process. It is used only when
     * StringUtil.hasValue accepts it.
     */
    public static String _defaultCertificateIdentityAlias = null;
    private final EqualityChecker<X509Certificate> _certificateChecker = new CertificateEquality();
    private final KeyStoreManager _keyStoreManager;
    private X509KeyManager _keyManager;
    private static IdentityRepository _defaultIdentityRepository = null;
    /**
     * This is read by defaultEncryptionKey and defaultCertificate on the calling thread only.
     * Setting it to null removes the thread's selector.
     */
    private static ThreadLocal<IdentitySelector> SELECTOR_FOR_THREAD = new ThreadLocal<>();

    public IdentityRepository(KeyStoreManager keyStoreManager) {
        _keyStoreManager = keyStoreManager;
        // Created once. The delegating manager reads the static default alias on each call, so a
        // later setDefaultCertificateIdentityAlias still takes effect.
        _keyManager = new DelegatingX509KeyManager(_keyStoreManager);
    }

    @Override
    public X509KeyManager keyManager() {
        return _keyManager;
    }

    @Override
    public boolean isEmpty() {
        // Only private-key entries count. A store holding only trusted certificates is reported as
        // empty.
        return !_keyStoreManager.hasPrivateKeys();
    }

    /**
     * Returns the previous selector so the caller can restore it when finished.
     */
    public static IdentitySelector setIdentitySelectorForThread(IdentitySelector is) {
        IdentitySelector pis = SELECTOR_FOR_THREAD.get();
        SELECTOR_FOR_THREAD.set(is);
        return pis;
    }
    /**
     * The default private encryption key. Uses the thread's identity selector if set, otherwise
     * the default identity alias, otherwise the first private key in the store.
     *
     * @return the key
     */
    public Key defaultEncryptionKey() {
        IdentitySelector is = SELECTOR_FOR_THREAD.get();
        if (is != null) {

            String id = is.id();
            // An id takes priority over the common name. A missing entry, an entry that is not a
            // private key, or a lookup failure all return null; none of them fall through to the
            // default alias.
            if (id != null) {

                try {
                    KeyStore.Entry entry = _keyStoreManager.findEntry(id);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry))
                        return null;
                    return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
                catch (ExKeyStoreProblem problem) {
                    return null;
                }
            }

            String cn = is.commonName();
            // Matching on the common name is exact and case-sensitive. The first match in the
            // TreeSet's natural order decides. A selector with neither an id nor a cn falls
            // through to the default alias below.
            if (cn != null) {
                Collection<SecureIdentity> identities = identities();
                if (identities == null)
                    return null;

                for (SecureIdentity si : identities) {
                    if (si.context().equals(cn)) {
                        try {
                            KeyStore.Entry entry = _keyStoreManager.findEntry(si.id());
                            if (!(entry instanceof KeyStore.PrivateKeyEntry))
                                return null;
                            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                        }
                        catch (ExKeyStoreProblem problem) {
                            return null;
                        }
                    }
                }

                return null;
            }
        }

        // A lookup failure on the default alias is swallowed, so the scan below still runs. The
        // scan also runs when the default alias is not a private-key entry.
        try {
            if (StringUtil.hasValue(_defaultCertificateIdentityAlias)) {
                KeyStore.Entry entry = _keyStoreManager.findEntry(_defaultCertificateIdentityAlias);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
            }
        } catch (ExKeyStoreProblem problem) {
            // fall back to the first private key
        }

        // Returns the first private key in the store's alias order, or null when the store has
        // none.
        Enumeration<String> aliases = _keyStoreManager.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            KeyStore.Entry entry = _keyStoreManager.findEntry(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry)
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        }

        return null;
    }

    /**
     * The private encryption key for an alias, or the default key if the alias is empty.
     *
     * @param alias The key alias to use.
     * @return the key
     */
    public Key encryptionKey(String alias) {
        if (StringUtil.isEmptyOrNull(alias))
            return defaultEncryptionKey();

        // An alias holding any other kind of entry, such as a trusted certificate, yields null.
        KeyStore.Entry entry = _keyStoreManager.findEntry(alias);
        if (entry instanceof KeyStore.PrivateKeyEntry)
            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        return null;
    }
    /**
     * The default certificate. Uses the thread's identity selector if set, otherwise
     * the default identity alias, otherwise the first identity in the store.
     *
     * @return the certificate
     */
    public X509Certificate defaultCertificate() {
        IdentitySelector is = SELECTOR_FOR_THREAD.get();
        if (is != null) {

            String id = is.id();
            // Unlike defaultEncryptionKey, an unknown id throws ExIdentityNotFound from identity()
            // instead of returning null.
            if (id != null)
                return certificate(id);

            String cn = is.commonName();
            if (cn != null) {
                Collection<SecureIdentity> identities = identities();
                if (identities == null)
                    return null;

                for (SecureIdentity si : identities) {
                    if (si.context().equals(cn))
                        return certificate(si.id());
                }
                return null;
            }
        }

        // The alias is checked for a private-key entry first, so identity() cannot throw
        // ExIdentityInvalidType on a certificate-only alias.
        if (StringUtil.hasValue(_defaultCertificateIdentityAlias)
                && _keyStoreManager.findEntry(_defaultCertificateIdentityAlias) instanceof KeyStore.PrivateKeyEntry) {
            X509Certificate defaultCert = certificate(_defaultCertificateIdentityAlias);
            if (defaultCert != null) {
                return defaultCert;
            }
        }

        // Falls back to the first private-key entry, or returns null when there is none.
        SecureIdentity si = firstIdentity();
        if (si == null)
            return null;
        return si.certificate();
    }

    /**
     * The certificate for an alias, or the default certificate if the alias is empty.
     *
     * @param alias The key alias to use.
     * @return the certificate
     */
    public X509Certificate certificate(String alias) {
        if (StringUtil.isEmptyOrNull(alias))
            return defaultCertificate();

        SecureIdentity si = identity(alias);
        if (si == null)
            return null;
        return si.certificate();
    }

    public SecureIdentity firstIdentity() {
        Enumeration<String> aliases = _keyStoreManager.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            KeyStore.Entry entry = _keyStoreManager.findEntry(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry)
                return createIdentity(alias, (KeyStore.PrivateKeyEntry) entry);
        }

        return null;
    }

    /**
     * Lookup and return the identity using a key entry alias
     *
     * @param alias The key entry alias
     * @return The SecureIdentity
     * @throws arc.network.secure.ExIdentityNotFound if not found
     */
    public SecureIdentity identity(String alias) {
        // Throws ExIdentityNotFound for an unknown alias and ExIdentityInvalidType for an alias
        // that does not hold a private key.
        return createIdentity(alias, getKeyEntry(alias));
    }

    /**
     * Lookup and return the identity whose certificate matches the leaf certificate.
     *
     * @param key The key.
     * @param certificates The associated certificates.
     * @return The SecureIdentity or null if not found
     * @throws arc.network.secure.ExIdentityMultipleFound if multiple entries match the leaf certificate.
     */
    public SecureIdentity findMatching(Key key, X509Certificate[] certificates) {
        // Matching uses only the leaf certificate, certificates[0]. An empty array throws
        // ArrayIndexOutOfBoundsException.
        final String alias = findMatchingEntry(key, certificates);
        if (alias == null)
            return null;

        final KeyStore.PrivateKeyEntry keyEntry = getKeyEntry(alias);
        return createIdentity(alias, keyEntry);
    }

    /**
     * @return all the secure identities.
     */
    public Collection<SecureIdentity> identities() {
        // A TreeSet without a comparator requires SecureIdentity to be Comparable. Identities that
        // compare as equal collapse into one entry.
        final Set<SecureIdentity> ids = new TreeSet<>();
        final Enumeration<String> aliases = _keyStoreManager.aliases();
        while (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            final KeyStore.Entry entry = _keyStoreManager.findEntry(alias);

            if (entry instanceof KeyStore.PrivateKeyEntry) {
                ids.add(createIdentity(alias, (KeyStore.PrivateKeyEntry) entry));
            }
        }

        return ids;
    }

    /**
     * Add a new secret and certificate.
     *
     * @param key The key.
     * @param certificates The certificates.
     * @param checkValidity True to check that the certificate is currently valid.
     * @return The created secure identity.
     * @throws arc.network.secure.ExIdentityAlreadyExists if the identity already exists.
     */
    public SecureIdentity add(Key key, X509Certificate[] certificates, boolean checkValidity) {
        if (checkValidity) {
            CertificateUtil.validateCertificate(certificates);
        }

        // The duplicate check compares the leaf certificate against the certificate of every
        // alias.
        final String alias = findMatchingEntry(key, certificates);
        if (alias != null) {
            throw new ExIdentityAlreadyExists(alias);
        }

        final String newAlias = _keyStoreManager.allocateNextAlias();
        final KeyStore.PrivateKeyEntry keyEntry = createKeyEntry(key, certificates);

        // The entry is set in memory first. If save() fails, it is deleted again so the store
        // matches the file.
        _keyStoreManager.setPrivateKeyEntry(newAlias, keyEntry);
        try {
            _keyStoreManager.save();
        }
        catch (RuntimeException e) {
            _keyStoreManager.deleteEntry(newAlias);
            throw e;
        }

        return createIdentity(newAlias, keyEntry);
    }

    /**
     * Replace the secrets and certificate for an existing key.
     *
     * @param alias The key entry to replace.
     * @param key The key.
     * @param certificates The new certificates.
     * @param checkValidity True to check that the certificate is currently valid.
     * @return The created secure identity.
     */
    public SecureIdentity replace(String alias, Key key, X509Certificate[] certificates, boolean checkValidity) {
        if (checkValidity) {
            CertificateUtil.validateCertificate(certificates);
        }

        // The old entry is kept so it can be put back in memory if saving fails.
        final KeyStore.PrivateKeyEntry storedEntry = getKeyEntry(alias);
        if (storedEntry == null) {
            throw new ExIdentityNotFound(alias);
        }

        final KeyStore.PrivateKeyEntry keyEntry = createKeyEntry(key, certificates);
        _keyStoreManager.setPrivateKeyEntry(alias, keyEntry);

        try {
            _keyStoreManager.save();
        }
        catch (RuntimeException e) {
            // if we cannot replace, ensure that the old key is restored.
            _keyStoreManager.setPrivateKeyEntry(alias, storedEntry);
            throw e;
        }

        return createIdentity(alias, keyEntry);
    }

    /**
     * Replace the secrets and certificate for an existing key.
     *
     * @param key The key.
     * @param certificates The certificates.
     * @param checkValidity True to check that the certificate is currently valid.
     * @param failIfNotFound True to fail if not found. False to return null.
     * @return The created secure identity.
     */
    public SecureIdentity replaceMatching(Key key, X509Certificate[] certificates, boolean checkValidity, boolean failIfNotFound) {
        final SecureIdentity identity = findMatching(key, certificates);
        if (identity == null) {
            if (failIfNotFound)
                throw new ExIdentityNotFound(certificates[0]);
            return null;
        }

        return replace(identity.id(), key, certificates, checkValidity);
    }

    /**
     * Remove a key store entry.
     *
     * @param alias The key entry.
     */
    public void remove(String alias) {
        // getKeyEntry throws before anything is deleted, both for an unknown alias and for an
        // alias that is not a private-key entry.
        final KeyStore.PrivateKeyEntry storedEntry = getKeyEntry(alias);
        _keyStoreManager.deleteEntry(alias);

        try {
            _keyStoreManager.save();
        }
        catch (RuntimeException e) {
            // if we cannot remove and save, ensure that the old key is restored.
            _keyStoreManager.setPrivateKeyEntry(alias, storedEntry);
            throw e;
        }
    }

    // create a secure identity referencing a key entry.
    private SecureIdentity createIdentity(String alias, KeyStore.PrivateKeyEntry keyEntry) {
        final Key key = keyEntry.getPrivateKey();
        final X509Certificate[] certificates = CertificateUtil.asX509CertificateChain(keyEntry.getCertificateChain());
        final String context = CertificateUtil.contextFor(certificates);

        return new DefaultSecureIdentity(alias, context, key, certificates);
    }

    // create a key entry item for a key entry store.
    private KeyStore.PrivateKeyEntry createKeyEntry(Key key, X509Certificate[] certificates) {
        // The key must be a PrivateKey, or the cast throws ClassCastException. PrivateKeyEntry
        // rejects an empty chain, and a chain whose leaf key algorithm differs from the key's.
        return new KeyStore.PrivateKeyEntry((PrivateKey) key, certificates);
    }

    // get a private key entry from the store.
    private KeyStore.PrivateKeyEntry getKeyEntry(String alias) {
        final KeyStore.Entry entry = _keyStoreManager.findEntry(alias);
        if (entry == null)
            throw new ExIdentityNotFound(alias);

        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new ExIdentityInvalidType(alias, entry);
        }

        return (KeyStore.PrivateKeyEntry) entry;
    }

    // find the certificate item in the key store that matches the leaf certificate.
    // If a single item is found, it is returned.
    // If not found, null is returned.
    // If multiple items are found, a ExIdentityMultipleFound is thrown.
    private String findMatchingEntry(Key key, X509Certificate[] certificates) {
        // The leaf certificate is always at index 0 of the chain.
        final X509Certificate certificate = certificates[0];
        final List<String> matchingAliases = new ArrayList<>();
        Enumeration<String> aliases = _keyStoreManager.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate storedCertificate = _keyStoreManager.findCertificate(alias);
            // Certificates are compared with the CertificateEquality checker, not with
            // X509Certificate.equals.
            if (storedCertificate != null && _certificateChecker.equals(storedCertificate, certificate)) {
                matchingAliases.add(alias);
            }

        }

        if (matchingAliases.isEmpty())
            return null;
        if (matchingAliases.size() > 1)
            throw new ExIdentityMultipleFound(matchingAliases);
        return matchingAliases.get(0);
    }

    // A delegating key manager that takes the static default identity to short-circuit key resolution.
    private static class DelegatingX509KeyManager extends X509ExtendedKeyManager {

        private final KeyStoreManager _keyStoreManager;

        public DelegatingX509KeyManager(KeyStoreManager keyStoreManager) {
            _keyStoreManager = keyStoreManager;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            // When a default alias is set, it is returned without checking key type or issuers. It
            // replaces the store manager's choice for every connection.
            if (StringUtil.hasValue(_defaultCertificateIdentityAlias)) {
                return _defaultCertificateIdentityAlias;
            }

            return _keyStoreManager.keyManager().chooseClientAlias(keyType, issuers, socket);
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            if (StringUtil.hasValue(_defaultCertificateIdentityAlias)) {
                return _defaultCertificateIdentityAlias;
            }
            return _keyStoreManager.keyManager().chooseServerAlias(keyType, issuers, socket);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return _keyStoreManager.keyManager().getCertificateChain(alias);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return _keyStoreManager.keyManager().getClientAliases(keyType, issuers);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return _keyStoreManager.keyManager().getPrivateKey(alias);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return _keyStoreManager.keyManager().getServerAliases(keyType, issuers);
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            if (StringUtil.hasValue(_defaultCertificateIdentityAlias)) {
                return _defaultCertificateIdentityAlias;
            }
            // Assumes the store manager's key manager is an X509ExtendedKeyManager. Any other type
            // throws ClassCastException here.
            X509ExtendedKeyManager extendedKeyManager = (X509ExtendedKeyManager) _keyStoreManager.keyManager();
            return extendedKeyManager.chooseEngineClientAlias(keyType, issuers, engine);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            if (StringUtil.hasValue(_defaultCertificateIdentityAlias)) {
                return _defaultCertificateIdentityAlias;
            }
            X509ExtendedKeyManager extendedKeyManager = (X509ExtendedKeyManager) _keyStoreManager.keyManager();
            return extendedKeyManager.chooseEngineServerAlias(keyType, issuers, engine);
        }
    }

    /**
     * Indicates whether the specified alias name exists
     *
     * @param alias
     *            the alias name
     * @return true if the alias exists, false otherwise
     */
    public boolean hasAlias(String alias) {

        final Enumeration<String> aliases = _keyStoreManager.aliases();
        while (aliases.hasMoreElements()) {
            if (StringUtil.equals(aliases.nextElement(), alias)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Default identity.
     * Used by the key manager in place of alias selection when set.
     *
     * @param alias the default identity alias
     */
    public static void setDefaultCertificateIdentityAlias(String alias) {
        _defaultCertificateIdentityAlias = alias;
    }

    /**
     * Sets the default identity repository.
     *
     * @param r the repository
     */
    public static void setDefaultIdentityRepository(IdentityRepository r) {
        _defaultIdentityRepository = r;
    }

    public static IdentityRepository defaultIdentityRepository() {
        return _defaultIdentityRepository;
    }

    @Override
    public String aliasForCommonName(String cn) {
        Collection<SecureIdentity> identities = identities();
        if (identities == null)
            return null;

        for (SecureIdentity si : identities) {
            // Matching here ignores case, unlike the selector's common-name lookup, which is
            // exact.
            if (si.context().equalsIgnoreCase(cn))
                return si.id();
        }

        return null;
    }

}
