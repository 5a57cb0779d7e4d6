/*
 * Wraps an X509 key manager so a TLS handshake always uses one fixed alias: both choose methods
 * return it, and the certificate-chain and private-key lookups ignore the alias passed in and ask
 * the wrapped manager for the fixed one. Alias listings pass straight through, so they can still
 * name aliases the chooser never picks.
 */
package arc.network.secure;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class SelectedIdentityX509KeyManager implements X509KeyManager {
	private String _alias;
	private X509KeyManager _km;

	public SelectedIdentityX509KeyManager(final String alias, final X509KeyManager km) {
		_alias = alias;
		_km = km;
	}
	
	@Override
  public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
	  return _alias;
  }

	@Override
  public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
	  return _alias;
  }

	@Override
  public X509Certificate[] getCertificateChain(final String alias) {
		return _km.getCertificateChain(_alias);
  }

	@Override
  public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		return _km.getClientAliases(keyType, issuers);
  }

	@Override
  public PrivateKey getPrivateKey(final String alias) {
		return _km.getPrivateKey(_alias);
  }

	@Override
  public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		return _km.getServerAliases(keyType, issuers);
  }
}
