/*
 * Supplies a trust manager whose client and server checks return without throwing, so every
 * presented chain is accepted; an optional delegate provider only feeds the list of accepted
 * issuers. The provider reports itself empty when it has no delegate or the delegate is empty, and
 * each trustManager() call builds a new wrapper around the delegate's current trust manager.
 */
package arc.network.secure;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class PermissiveTrustManagerProvider implements TrustManagerProvider {
	private final TrustManagerProvider _delegate;
	
	public PermissiveTrustManagerProvider() {
		this(null);
	}
	
	public PermissiveTrustManagerProvider(final TrustManagerProvider delegate) {
    _delegate = delegate;
	}
	
	@Override
	public boolean isEmpty() {
		if(_delegate == null) return true;
		if(_delegate.isEmpty()) return true;
		return false;
	}

	@Override
	public X509TrustManager trustManager() {
		return new PermissiveTrustManager(_delegate == null ? null : _delegate.trustManager());
	}
	
	private static class PermissiveTrustManager implements X509TrustManager {
		private final X509TrustManager _delegate;
		
		public PermissiveTrustManager(final X509TrustManager delegate) {
			_delegate = delegate;
		}
		
		@Override
    public void checkClientTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
			// NOP
		}

		@Override
    public void checkServerTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
			// NOP
		}

		@Override
    public X509Certificate[] getAcceptedIssuers() {
			// Without a delegate the issuer list is null rather than an empty array.
			if(_delegate == null) return null;
			return _delegate.getAcceptedIssuers();
		}
	}
}
