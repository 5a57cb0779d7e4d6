package arc.network.secure;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager provider whose trust managers delegate to a different trust manager and notify a listener
 * when a certificate has been successfully validated (both client and server side).
 */
public class NotifyingTrustManagerProvider implements TrustManagerProvider {

    private final TrustManagerProvider _delegate;
    private final TrustManagerListener _listener;

    public NotifyingTrustManagerProvider(TrustManagerProvider delegate, TrustManagerListener listener) {
        _delegate = delegate;
        _listener = listener;
    }

    @Override
    public boolean isEmpty() {
        return _delegate.isEmpty();
    }

    @Override
    public X509TrustManager trustManager() {
        // Each call creates a new wrapper around the delegate's current trust manager.
        return new NotifyingTrustManager(_delegate.trustManager(), _listener);
    }

    // a trust manager that calls a listener on certificate verification.
    private static class NotifyingTrustManager implements X509TrustManager {

        private final X509TrustManager _delegate;
        private final TrustManagerListener _listener;

        public NotifyingTrustManager(X509TrustManager delegate, TrustManagerListener listener) {
            _delegate = delegate;
            _listener = listener;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            // The delegate runs first. If it throws, the listener is never called, so it only sees
            // chains that were accepted.
            _delegate.checkClientTrusted(certificates, authType);
            // An exception from the listener propagates out of the check, even though the delegate
            // accepted the chain.
            _listener.allowedClient(certificates, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            _delegate.checkServerTrusted(certificates, authType);
            // Same order as the client check: the listener is notified only after the delegate
            // accepts the chain.
            _listener.allowedServer(certificates, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Accepted issuers come straight from the delegate; no notification is sent.
            return _delegate.getAcceptedIssuers();
        }
    }

}
