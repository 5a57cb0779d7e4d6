/*
 * Turns a failed connection or login throwable into a FailureInfo carrying a user-facing message.
 * Wrapped exceptions are unwrapped recursively. Specific authentication, host, connection and SSL
 * failures get fixed messages. Anything else becomes a FATAL failure whose text chains every
 * cause. The LoginDialog supplies the proxy setting and the host names used in unknown-host
 * messages, and getFailureInfo sorts SSL failures.
 */
package arc.mf.client.gui;

import arc.exception.FailureInfo;
import arc.exception.ThrowableMapper;
import arc.exception.WrappedException;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.secure.ExEmptyTrustStore;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class ConnectionFailureMapper implements ThrowableMapper {

    /**
     * Read only when an UnknownHostException arrives, to tell an unresolved proxy from an
     * unresolved server.
     */
    private final LoginDialog _loginDialog;

    public ConnectionFailureMapper(LoginDialog loginDialog) {
        _loginDialog = loginDialog;
    }

    @Override
    public FailureInfo mapThrowable(Throwable throwable) {

        final FailureInfo failure;

        // Recurses on the cause, so nested wrappers are unwrapped down to the first throwable that
        // is not a WrappedException.
        if (throwable instanceof WrappedException) {
            failure = mapThrowable(throwable.getCause());
        } else if (throwable instanceof ServerClient.ExAuthenticationFailure) {
            failure = new FailureInfo("Authentication failure");
        } else if (throwable instanceof ServerClient.ExAuthenticationFailureAttemptsRemain) {
            ServerClient.ExAuthenticationFailureAttemptsRemain far = (ServerClient.ExAuthenticationFailureAttemptsRemain) throwable;
            // For example, attemptsRemaining() of 2 gives "Authentication failure, 2 attempts
            // remaining".
            failure = new FailureInfo(String.format("Authentication failure, %s attempts remaining", far.attemptsRemaining()));
        } else if (throwable instanceof ServerClient.ExAuthenticationPasswordExpired) {
            failure = new FailureInfo("Authentication failure, password expired");
        } else if (throwable instanceof ServerClient.ExAuthenticationFailureLocked) {
            failure = new FailureInfo("Account locked, contact administrator");
        } else if (throwable instanceof ServerClient.ExNotAuthorized) {
            failure = new FailureInfo("Not authorized: " + throwable.getMessage());
        } else if (throwable instanceof UnknownHostException) {
            // When a proxy is in use, the unresolved host is reported as the proxy; otherwise it
            // is reported as the server.
            if (_loginDialog.useProxyServer()) {
                // Proxy server is unknown
                failure = new FailureInfo(String.format("Proxy server '%s' is unknown", _loginDialog.proxyServer()));
            } else {
                // Server is unknown
                failure = new FailureInfo(String.format("Server '%s' is unknown", _loginDialog.server()));
            }
        } else if (throwable instanceof ConnectException) {
            // Connection failed.
            failure = new FailureInfo("Service unavailable");
        } else if (throwable instanceof RemoteServer.ExConnect) {
            failure = new FailureInfo("Cannot establish connection to server");
        } else if (throwable instanceof RemoteServer.ExSSLConnect) {
            failure = new FailureInfo("Cannot establish connection to server using SSL");
        } else if (throwable instanceof SSLException) {
            // Handshake and other SSL failures get their more detailed messages from
            // getFailureInfo.
            failure = getFailureInfo((SSLException) throwable);
        } else if (throwable instanceof ServerClient.ExLoginIdentityFailure) {
            failure = new FailureInfo("Authentication failure");
        } else {
            // Joins the throwable's message with each cause's message, one per line. For example,
            // an error "A" caused by "B" gives "A\nB", used as both the short and the detail text.
            String message = throwable.getLocalizedMessage();
            Throwable cause = throwable.getCause();
            while (cause != null) {
                message += "\n" + cause.getLocalizedMessage();
                cause = cause.getCause();
            }
            failure = new FailureInfo(message, message, FailureInfo.Severity.FATAL);
        }
        return failure;
    }

    private static FailureInfo getFailureInfo(SSLException rootException) {
        final FailureInfo failure;
        // Causes are checked before the message text, so an empty trust store or a certificate
        // validation error takes priority over any text matching.
        if (rootException instanceof SSLHandshakeException) {
            final String rootMessage = rootException.getMessage();
            final Throwable cause = rootException.getCause();
            if (cause != null && cause instanceof ExEmptyTrustStore) {
                failure = new FailureInfo("No local trust certificates installed.",
                        "<html>Install the server certificate into the local trust store to allow SSL connection.</html>");
            } else if (cause != null && cause instanceof CertificateException) {
                failure = new FailureInfo("Failed to validate server certificate.",
                        "<html><p>" + rootMessage + "</p>"
                        + "<p>Ensure that the server certificate is installed in the local trust store.</p></html>");
            } else if (rootMessage.contains("bad_certificate") || rootMessage.contains("certificate_unknown")) {
                failure = new FailureInfo("Server failed to validate client certificate.",
                        "<html>Ensure that you have an identity installed in the local trust store and <br/>that "
                        + "the certificate is installed in the trust store of the server.</html>");
            } else {
                failure = new FailureInfo("Failed to negotiate SSL security.",
                        "<html>Could not negotiate SSL configuration with the server.<br/>Contact your administrator.</html>",
                        FailureInfo.Severity.FATAL);
            }
        } else {
            // Any SSLException that is not a handshake failure gets this generic FATAL message.
            failure = new FailureInfo("SSL connection failed",
                    "<html>SSL connection could not be established.<br/>Contact your administrator.</html>",
                    FailureInfo.Severity.FATAL);
        }

        return failure;
    }

}
