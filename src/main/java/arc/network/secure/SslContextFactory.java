/*
 * Builds TLS SSLContext instances from an optional key manager provider and an optional trust
 * manager provider; a null provider passes null for that side to SSLContext.init, which then falls
 * back to the installed providers' defaults. createContext(selector) resolves an alias from the
 * selector's id or, failing that, its common name, and pins the key manager to it. Exceptions
 * raised while creating the context go through ThrowableUtil.rethrowAsUnchecked, and its result is
 * thrown.
 */
package arc.network.secure;

import arc.exception.NotFoundException;
import arc.exception.NotSupportedException;
import arc.exception.ThrowableUtil;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory {
	private final KeyManagerProvider _keyManagerProvider;
  private final TrustManagerProvider _trustManagerProvider;
	
  public SslContextFactory(final KeyManagerProvider keyManagerProvider, final TrustManagerProvider trustManagerProvider) {
  	_keyManagerProvider = keyManagerProvider;
  	_trustManagerProvider = trustManagerProvider;
  }
  
  /**
   * True only when a key provider exists and reports itself non-empty; createContext does not
   * consult this.
   */
  public boolean hasKeys() {
  	if(_keyManagerProvider == null) return false;
    return !_keyManagerProvider.isEmpty();
  }
  
  public boolean hasTrust() {
  	if(_trustManagerProvider == null) return false;
    return !_trustManagerProvider.isEmpty();
  }

	public SSLContext createContext() {
	  final KeyManager[] keyManagers = _keyManagerProvider == null ? null : new KeyManager[] { _keyManagerProvider.keyManager()};
	  final TrustManager[] trustManagers = _trustManagerProvider == null ? null : new TrustManager[] { _trustManagerProvider.trustManager()};
	  try {
  	  final SSLContext context = SSLContext.getInstance("TLS");
  	  context.init(keyManagers, trustManagers, null);
  	  return context;
	  }
	  catch(final Exception e) {
	    throw ThrowableUtil.rethrowAsUnchecked(e);
	  }
  }
	
  /**
   * Precedence: a non-null id is used as the alias directly; otherwise the common name is looked
   * up, and a selector with neither yields the unpinned context. For example, a null id and cn
   * "host" with no alias mapped throws NotFoundException.
   */
  public SSLContext createContext(final IdentitySelector selector) throws Throwable {
		if(selector == null) return createContext();
		
		if(_keyManagerProvider == null) {
			throw new NotSupportedException("No key manager, so cannot select specific identity");
		}
		
		String alias = selector.id();
		if(alias == null) {
			if(selector.commonName() == null) {
				return createContext();
			}
			alias = _keyManagerProvider.aliasForCommonName(selector.commonName());
			if(alias == null) throw new NotFoundException("The selected identity (cn=" + selector.commonName() + ") not found");
		}
		
	  final KeyManager[] keyManagers = new KeyManager[] {
	  	new SelectedIdentityX509KeyManager(alias, _keyManagerProvider.keyManager())
	  };
	  final TrustManager[] trustManagers = _trustManagerProvider == null ? null : new TrustManager[] { _trustManagerProvider.trustManager()};
	  try {
  	  final SSLContext context = SSLContext.getInstance("TLS");
  	  context.init(keyManagers, trustManagers, null);
  	  return context;
	  }
	  catch(final Exception e) {
	    throw ThrowableUtil.rethrowAsUnchecked(e);
	  }
	}

	/** Creates an SSL socket context that will allow for insecure access
	 * 
	 * @return The SSL context for insecure access.
	 */
	public static SSLContext createPermissiveClientContext() {
		// No key managers are supplied, so the context can act as a client without presenting an
		// identity.
		final TrustManagerProvider trustManagerProvider = new PermissiveTrustManagerProvider(null);
		final SslContextFactory sslContextFactory = new SslContextFactory(null, trustManagerProvider);
		return sslContextFactory.createContext();
	}
}
