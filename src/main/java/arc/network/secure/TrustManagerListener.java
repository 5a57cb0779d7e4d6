package arc.network.secure;

import java.security.cert.X509Certificate;

/** A listener for handling events on a trust manager.
 * 
 */
public interface TrustManagerListener {
  void allowedClient(X509Certificate[] certChain, String authType);
  
  void allowedServer(X509Certificate[] certChain, String authType);
}
