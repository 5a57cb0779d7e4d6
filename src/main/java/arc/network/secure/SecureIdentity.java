/*
 * Identity that pairs a trusted entity with its certificate chain and key.
 */
package arc.network.secure;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface SecureIdentity extends TrustedEntity {
	
	X509Certificate[] certificateChain();
	
	Key key();

}
