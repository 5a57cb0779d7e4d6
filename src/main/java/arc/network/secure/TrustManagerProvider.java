/*
 * Source of an X509 trust manager, plus a check for whether it holds anything.
 */
package arc.network.secure;

import javax.net.ssl.X509TrustManager;

public interface TrustManagerProvider {
	boolean isEmpty();

	X509TrustManager trustManager();

}
