/*
 * Manages trusted certificates held in a KeyStoreManager: it lists, looks up, adds, replaces and
 * removes trusted-certificate entries, and exposes a trust manager backed by the same store. Each
 * mutating call changes the entry and saves the store; if save throws a RuntimeException, the
 * previous entry is restored before the exception is rethrown, so the in-memory store matches what
 * was last persisted. Matching uses the CertificateEquality checker across all aliases, and more
 * than one match is an error rather than a choice. Results come back as DefaultTrustedEntity
 * objects that carry the alias, a context derived from the certificate, and the certificate.
 */
package arc.network.secure;

import arc.utils.ListUtil;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.X509TrustManager;

public class TrustRepository implements TrustManagerProvider {
	private final EqualityChecker<X509Certificate> _certificateChecker = new CertificateEquality();
	private final KeyStoreManager _keyStoreManager;
	/**
	 * Built once in the constructor; it reads the store on every check, so later additions and
	 * removals take effect without rebuilding it.
	 */
	private X509TrustManager _trustManager;

	public TrustRepository(final KeyStoreManager keyStoreManager) {
		_keyStoreManager = keyStoreManager;
		_trustManager = new DelegatingX509TrustManager(_keyStoreManager);
	}

	@Override
	public X509TrustManager trustManager() {
		return _trustManager;
	}

	@Override
	public boolean isEmpty() {
		return !_keyStoreManager.hasTrustedCertificates();
	}

	/**
	 * Throws ExTrustNotFound when the alias has no certificate; unlike
	 * getCertificateFromCertificateEntry, it does not check the entry type.
	 */
	public TrustedEntity trusted(final String alias) {
		final X509Certificate certificate = getCertificate(alias);
		return createTrusted(alias, certificate);
	}

	public TrustedEntity findMatching(final X509Certificate certificate) {
		final String alias = findMatchingEntry(certificate);
		if (alias == null) return null;

		final X509Certificate storedCertificate = getCertificate(alias);
		return createTrusted(alias, storedCertificate);
	}

	public Collection<TrustedEntity> trusted() {
		final Enumeration<String> aliases = _keyStoreManager.aliases();
		// A TreeSet, so the results follow the TrustedEntity natural ordering, and entries that
		// compare equal collapse into one.
		final Set<TrustedEntity> ids = new TreeSet<TrustedEntity>();
		String alias;
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();

			final KeyStore.Entry entry = _keyStoreManager.findEntry(alias);
			// Only trusted-certificate entries are listed; key entries in the same store are
			// skipped.
			if (entry instanceof KeyStore.TrustedCertificateEntry) {
				final X509Certificate certificate = (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
				ids.add(createTrusted(alias, certificate));
			}
		}
		return ids;
	}

	/**
	 * Stops at the first failing certificate; the ones added before it stay stored and saved,
	 * since each add saves on its own.
	 */
	public Collection<TrustedEntity> addMultiple(final X509Certificate[] certificates, final boolean validity) {
		final List<TrustedEntity> entities = new ArrayList<TrustedEntity>();
		for (final X509Certificate certificate : certificates) {
			entities.add(add(certificate, validity));
		}
		return entities;
	}

	public TrustedEntity add(final X509Certificate certificate, final boolean checkValidity) {
		if (checkValidity) {
			CertificateUtil.validateCertificate(certificate);
		}
		String alias = findMatchingEntry(certificate);
		// A certificate already present under any alias is rejected, and the exception names that
		// alias.
		if (alias != null) throw new ExTrustAlreadyExists(alias);

		alias = _keyStoreManager.allocateNextAlias();

		_keyStoreManager.setCertificateEntry(alias, certificate);
		try {
			_keyStoreManager.save();
		}
		catch (final RuntimeException e) {
			// Undoes the in-memory entry so the store matches what was last saved.
			_keyStoreManager.deleteEntry(alias);
			throw e;
		}
		return createTrusted(alias, certificate);
	}

	/**
	 * Returns null, not an empty list, when no certificate matched (possible only when
	 * failIfNotFound is false); otherwise it returns one entity per matched certificate, in input
	 * order.
	 */
	public Collection<TrustedEntity> replaceMultipleMatching(final X509Certificate[] certificates, final boolean checkValidity, final boolean failIfNotFound) {
		List<TrustedEntity> entities = null;
		TrustedEntity te;
		for (final X509Certificate certificate : certificates) {
			te = replaceMatching(certificate, checkValidity, failIfNotFound);

			if (te != null) {
				if (entities == null) {
					entities = new ArrayList<TrustedEntity>();
				}
				entities.add(te);
			}
		}
		return entities;
	}

	public TrustedEntity replaceMatching(final X509Certificate certificate, final boolean checkValidity, final boolean failIfNotFound) {
		final String alias = findMatchingEntry(certificate);
		if (alias == null) {
			if (failIfNotFound) {
				throw new ExTrustNotFound(certificate);
			}
			return null;
		}
		return replace(alias, certificate, checkValidity);
	}

	public TrustedEntity replace(final String alias, final X509Certificate certificate, final boolean checkValidity) {
		if (checkValidity) {
			CertificateUtil.validateCertificate(certificate);
		}

		// Fetched first so a failed save can put the old certificate back; this also throws if the
		// alias is missing or is not a trusted-certificate entry.
		final X509Certificate storedCertificate = getCertificateFromCertificateEntry(alias);
		_keyStoreManager.setCertificateEntry(alias, certificate);
		try {
			_keyStoreManager.save();
		}
		catch (final RuntimeException e) {
			_keyStoreManager.setCertificateEntry(alias, storedCertificate);
			throw e;
		}

		return createTrusted(alias, certificate);
	}

	public void remove(final String alias) {
		final X509Certificate storedCertificate = getCertificateFromCertificateEntry(alias);
		_keyStoreManager.deleteEntry(alias);
		try {
			_keyStoreManager.save();
		}
		catch (final RuntimeException e) {
			// Re-adds the deleted certificate under the same alias when the save fails.
			_keyStoreManager.setCertificateEntry(alias, storedCertificate);
			throw e;
		}
	}

	private TrustedEntity createTrusted(final String alias, final X509Certificate certificate) {
		final String context = CertificateUtil.contextFor(certificate);
		return new DefaultTrustedEntity(alias, context, certificate);
	}

	private X509Certificate getCertificateFromCertificateEntry(final String alias) {
		final KeyStore.Entry entry = _keyStoreManager.findEntry(alias);
		if (entry == null) throw new ExTrustNotFound(alias);

		if (!(entry instanceof KeyStore.TrustedCertificateEntry)) {
			throw new ExTrustInvalidType(alias, entry);
		}
		final KeyStore.TrustedCertificateEntry certificateEntry = (KeyStore.TrustedCertificateEntry) entry;
		return (X509Certificate) certificateEntry.getTrustedCertificate();
	}

	private X509Certificate getCertificate(final String alias) {
		final X509Certificate certificate = _keyStoreManager.findCertificate(alias);
		if (certificate == null) throw new ExTrustNotFound(alias);
		return certificate;
	}

	/**
	 * Scans every alias. Returns null when nothing matches, and throws ExTrustMultipleFound
	 * listing all matching aliases when two or more stored certificates equal the given one.
	 */
	private String findMatchingEntry(final X509Certificate certificate) {
		final List<String> matchingAliases = new ArrayList<String>();

		final Enumeration<String> aliases = _keyStoreManager.aliases();
		String alias;
		X509Certificate storedCertificate;
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();

			storedCertificate = _keyStoreManager.findCertificate(alias);
			if ((storedCertificate != null) && (_certificateChecker.equals(storedCertificate, certificate))) {
				matchingAliases.add(alias);
			}
		}

		if (matchingAliases.isEmpty()) return null;

		if (matchingAliases.size() > 1) throw new ExTrustMultipleFound(matchingAliases);

		return matchingAliases.get(0);

	}

	private static class DelegatingX509TrustManager implements X509TrustManager {
		private final KeyStoreManager _keyStoreManager;

		public DelegatingX509TrustManager(final KeyStoreManager keyStoreManager) {
			_keyStoreManager = keyStoreManager;
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
			// An empty store fails the check with ExEmptyTrustStore before the store's own trust
			// manager is asked.
			if (!_keyStoreManager.hasTrustedCertificates()) throw new ExEmptyTrustStore();

			_keyStoreManager.trustManager().checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
			if (!_keyStoreManager.hasTrustedCertificates()) throw new ExEmptyTrustStore();

			_keyStoreManager.trustManager().checkServerTrusted(certificates, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = null;
			final Enumeration<String> aliases = _keyStoreManager.aliases();
			while (aliases.hasMoreElements()) {
				final KeyStore.Entry entry = _keyStoreManager.findEntry(aliases.nextElement());
				if (entry instanceof KeyStore.TrustedCertificateEntry) {
					issuers = ListUtil.addTo(issuers, (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
				}
			}
			// Returns an empty array, never null, when the store has no trusted-certificate
			// entries.
			return issuers == null ? new X509Certificate[0] : issuers.toArray(new X509Certificate[issuers.size()]);
		}
	}
}
