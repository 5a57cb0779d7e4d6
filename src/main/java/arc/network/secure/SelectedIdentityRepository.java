/*
 * Key manager provider pinned to one alias: its key manager always chooses that alias, and every
 * common-name lookup returns it whatever name is given.
 */
package arc.network.secure;

import javax.net.ssl.X509KeyManager;

public class SelectedIdentityRepository implements KeyManagerProvider {
	private String _alias;
	private X509KeyManager _km;
	
  public SelectedIdentityRepository(final String alias, final X509KeyManager km) {
  	_alias = alias;
  	_km = new SelectedIdentityX509KeyManager(alias, km);
  }

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public X509KeyManager keyManager() {
		return _km;
	}

	@Override
	public String aliasForCommonName(final String cn) {
		return _alias;
	}
}
