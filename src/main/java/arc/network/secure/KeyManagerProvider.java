package arc.network.secure;

import javax.net.ssl.X509KeyManager;

/**
 * Provides a key manager and alias lookup by common name.
 */
public interface KeyManagerProvider {
    boolean isEmpty();
    /**
     * Maps a certificate common name to a key store alias, or returns null when none matches.
     */
    String aliasForCommonName(String cn);
    X509KeyManager keyManager();
}
