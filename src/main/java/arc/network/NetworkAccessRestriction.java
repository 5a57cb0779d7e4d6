package arc.network;

import arc.utils.CollectionUtil;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;
import arc.xml.XmlWriter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Class that describes network restrictions imposed by a service. A non-zero
 * length list of instances of this class imposes restrictions on which networks
 * can access a particular network service.
 * 
 */
public class NetworkAccessRestriction {

	private String _protocol;
	private String _description;
	private Collection<NetworkAddress> _networkAddresses;
	/**
	 * When set, only encrypted connections can match, whatever the addresses say.
	 */
	private boolean _ipEncrypted;

	public NetworkAccessRestriction() {
		_networkAddresses = null;
		_ipEncrypted = false;
	}

	public NetworkAccessRestriction(
			Collection<NetworkAddress> networkAddresses) {
		this(null, networkAddresses, false);
	}

	public NetworkAccessRestriction(String protocol,
			Collection<NetworkAddress> networkAddresses,
			boolean encrypted) {
		_protocol = protocol;
		_networkAddresses = networkAddresses;
		_ipEncrypted = encrypted;
	}

	/**
	 * Get the protocol. If null, then it can apply to all protocols, else set
	 * it to a protocol, e.g. "ssh".
	 */
	public String protocol() {
		return _protocol;
	}

	/**
	 * Get the collection of addresses to which this restriction applies
	 */
	public Collection<NetworkAddress> networkAddresses() {
		return _networkAddresses;
	}

	public boolean encryptedNetwork() {
		return _ipEncrypted;
	}

	public String description() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * Does our set of address restrictions contain the given origin address?
	 * 
	 * A null set of addresses matches any address; an empty one matches none.
	 */
	public boolean matches(InetAddress origin) {
		// A null address collection allows every origin.
		if (_networkAddresses == null) {
			// Allow all...
			return true;
		}
		for (NetworkAddress netAddr : _networkAddresses) {
			if (netAddr.match(origin)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does our set of address restrictions contain the given origin address?
	 * 
	 * If our IP is encrypted line (_ipEncrypted), then the origin address
	 * should be an encrypted connection.
	 * 
	 * A null set of addresses matches any address; an empty one matches none.
	 */
	public boolean matches(InetAddress origin, boolean encrypted) {
		// The encryption requirement is checked before the addresses, so an unencrypted origin is
		// refused even when an address matches.
		if (_ipEncrypted && !encrypted) {
			return false;
		}
		return matches(origin);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof NetworkAccessRestriction) {
			NetworkAccessRestriction or = (NetworkAccessRestriction) o;
			// Protocol is not compared, so restrictions that differ only in protocol are equal.
			if (!ObjectUtil.equals(description(), or.description())) {
				return false;
			}
			if (encryptedNetwork() != or.encryptedNetwork()) {
				return false;
			}
			Collection<NetworkAddress> ma = networkAddresses();
			Collection<NetworkAddress> mb = or.networkAddresses();
			if (ma == null) {
				if (mb != null)
					return false;
			} else {
				if (mb == null)
					return false;
				if (ma.size() != mb.size())
					return false;
				// Addresses are compared pairwise in iteration order, so the same addresses in a
				// different order are not equal.
				Iterator<NetworkAddress> ita = ma.iterator();
				Iterator<NetworkAddress> itb = mb.iterator();
				while (ita.hasNext()) {
					NetworkAddress a = ita.next();
					NetworkAddress b = itb.next();
					if (!a.networkAddress().equals(b.networkAddress())) {
						return false;
					}
					if (!ObjectUtil.equals(a.netmask(), b.netmask())) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does the NetworkAccessRestriction match the given origin address?
	 * 
	 * @param r
	 *            NetworkAccessRestriction to check
	 * @param origin
	 *            Address of the originating connection.
	 * @param encrypted
	 *            True if the originating connection is encrypted.
	 */
	public static boolean matches(NetworkAccessRestriction r,
			InetAddress origin, boolean encrypted) {
		if (r == null) {
			// Allow all. No access restrictions on service.
			return true;
		}
		return r.matches(origin, encrypted);
	}

	/**
	 * Do any of the NetworkAccessRestriction match the origin address?
	 * 
	 * If no NetworkAccessRestrictions apply to that protocol, checks to see if
	 * there are any "all protocols" addresses (protocol=null) and if so check
	 * those. If not allow all.
	 * 
	 * @param rs
	 *            - a list of NetworkAccessRestrictions. May contain
	 *            NetworkAccessRestriction with different protocol values.
	 * @param protocol
	 *            Protocol originally used by client.
	 * @param origin
	 *            Address of the originating connection.
	 * @param encrypted
	 *            True if the originating connection is encrypted.
	 * @return True if access for the given protocol is allowed.
	 */
	public static boolean matches(List<NetworkAccessRestriction> rs,
			String protocol, InetAddress origin, boolean encrypted) {
		if (rs == null) {
			// Allow all
			return true;
		}
		// Stays null while no restriction names this protocol, which is what separates "no rules"
		// from "rules that refused".
		Boolean allowed = null;
		// Check if any hosts rules apply to protocol
		for (NetworkAccessRestriction r : rs) {
			// The comparison ignores case; a null protocol matches only restrictions whose
			// protocol is also null.
			if (!StringUtil.equalsIgnoreCase(protocol, r.protocol())) {
				continue;
			}
			allowed = matches(r, origin, encrypted);
			// Any one match grants access; if none match, the result of the last match is false.
			if (allowed) {
				// One match is permission for access.
				break;
			}
		}
		// Once protocol-specific rules exist, the protocol-less rules are never consulted.
		if (allowed != null) {
			return allowed;
		}
		// Otherwise check if non-protocol hosts rules apply ...
		for (NetworkAccessRestriction r : rs) {
			// Both null and empty protocol count as "all protocols".
			if (!StringUtil.isEmptyOrNull(r.protocol())) {
				continue;
			}
			allowed = matches(r, origin, encrypted);
			if (allowed) {
				// One match is permission for access.
				break;
			}
		}
		if (allowed != null) {
			return allowed;
		}
		// Default to allow.
		return true;
	}

	public static void describe(NetworkAccessRestriction ar, XmlWriter w)
			throws Throwable {

		if (ar == null) {
			return;
		}
		w.push("restrict", new String[] { "protocol", ar.protocol(),
				"description", ar.description() });

		// The network element is written only if there is something to say: encryption or a
		// non-null address collection.
		if (ar.encryptedNetwork() || ar.networkAddresses() != null) {

			w.push("network");

			ar.describeNetworkAddresses(w);

			w.add("encrypted", ar.encryptedNetwork());
			w.pop();
		}

		w.pop();

	}

	public void describeNetworkAddresses(XmlWriter w) throws Throwable {

		if (_networkAddresses == null) {
			return;
		}

		for (NetworkAddress addr : _networkAddresses) {
			switch (addr.version()) {
			case IP_V4:
				// IPv4 entries carry the netmask as a mask attribute.
				w.add("address",
						new String[] { "description", addr.description(),
								"mask", addr.netmask().toString() },
						addr.networkAddressAsString());
				break;
			case IP_V6:
				// Non-CIDR describe for V6
				w.add("address",
						new String[] { "description", addr.description() },
						addr.networkAddressAsString());
				break;
			}
		}

	}

	/**
	 * If any of the networkAddresses in nar equal this instance's
	 * networkAddresses, remove them.
	 * 
	 * Put the remaining addresses back into the current instance.
	 * 
	 * @return True if anything got removed.
	 */
	public boolean removeIfExists(NetworkAccessRestriction nar) {

		if (CollectionUtil.isEmpty(_networkAddresses)) {
			return false;
		}

		if (nar == null) {
			return false;
		}

		Collection<NetworkAddress> nas = nar.networkAddresses();
		if (CollectionUtil.isEmpty(nas)) {
			return false;
		}

		Collection<NetworkAddress> newAddresses = null;

		boolean removed = false;
		// The matching uses NetworkAddress.equals, unlike equals() above, which compares the
		// address and netmask.
		for (NetworkAddress oldAddress : _networkAddresses) {
			boolean save = true;
			for (NetworkAddress newAddress : nas) {
				if (oldAddress.equals(newAddress)) {
					removed = true;
					save = false;
				}
			}
			if (save) {
				newAddresses = CollectionUtil.addTo(newAddresses, oldAddress);
			}
		}

		if (removed) {
			// When every address is removed this leaves an empty collection, which matches no
			// origin.
			_networkAddresses = newAddresses == null ? new ArrayList<NetworkAddress>() : newAddresses;
			return true;
		}
		return false;
	}

}
