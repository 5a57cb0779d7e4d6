/*
 * Parses IPv4 and IPv6 text into address ids, matches networks built from them against InetAddress
 * values, and checks NetworkAccessRestriction rules by protocol and TLS flag. v4 builds a network
 * from an address and a mask checked by maskIfValid. parseToId turns text into groups, and IPv6
 * addresses expand to eight of them. Other cases check text validation and that the IP address
 * data type is registered with DataTypeFactory.
 */
package arc.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class NetworkAddressTest {

	private static NetworkAddress v4(String net, String mask) throws Throwable {
		return new NetworkAddress(NetworkAddress.parseToId(net), NetworkAddress.maskIfValid(mask),
				NetworkAddress.Version.IP_V4);
	}

	private static InetAddress a(String ip) throws Throwable {
		// With a literal address, getByName parses the text and does no name lookup.
		return InetAddress.getByName(ip);
	}

	@Test
	public void ipv4NetworkMatching() throws Throwable {
		NetworkAddress lan = v4("192.168.1.0", "255.255.255.0");
		assertTrue(lan.match(a("192.168.1.7")));
		assertFalse(lan.match(a("192.168.2.7")));
		// The network and broadcast addresses are not hosts.
		assertFalse(lan.match(a("192.168.1.0")));
		assertFalse(lan.match(a("192.168.1.255")));
		assertTrue(v4("10.1.2.3", "255.255.255.255").match(a("10.1.2.3")));
		// An IPv6 address never matches an IPv4 network.
		assertFalse(lan.match(a("::1")));
		assertThrows(ExInvalidNetworkMask.class, () -> NetworkAddress.maskIfValid("255"));
		// An octet of 256 is rejected with an AssertionError, not a checked exception.
		assertThrows(AssertionError.class, () -> NetworkAddress.parseToId("10.0.0.256"));
	}

	@Test
	public void ipv6Expansion() throws Throwable {
		// "::" fills the missing groups with zeros, so "::1" gives seven zeros and then 1.
		assertArrayEquals(new long[] { 0, 0, 0, 0, 0, 0, 0, 1 }, NetworkAddress.parseToId("::1").toArray());
		assertArrayEquals(new long[] { 0xfe80, 0, 0, 0, 0, 0, 0, 1 },
				NetworkAddress.parseToId("fe80::1%eth0").toArray());
		assertArrayEquals(new long[] { 0xfe80, 0, 0, 0, 0, 0, 0, 0 }, NetworkAddress.parseToId("fe80::").toArray());
		assertArrayEquals(new long[8], NetworkAddress.parseToId("::").toArray());
		// Two "::" in one address are ambiguous and are rejected.
		assertThrows(AssertionError.class, () -> NetworkAddress.parseToId("1::2::3"));
		// With a null mask, only the exact address matches.
		NetworkAddress lo6 = new NetworkAddress(NetworkAddress.parseToId("::1"), null, NetworkAddress.Version.IP_V6);
		assertTrue(lo6.match(a("::1")));
		assertFalse(lo6.match(a("::2")));
	}

	@Test
	public void ipAddressTypeIsRegistered() throws Throwable {
		// The type is found by NetworkIpAddressType's name, so the registration makes it available
		// to the factory.
		arc.dtype.DataType t = arc.dtype.DataTypeFactory.type(NetworkIpAddressType.name());
		assertTrue(t.valid("fe80::1"));
		assertFalse(t.valid("not-an-address"));
	}

	@Test
	public void malformedTextIsNotValid() throws Throwable {
		assertTrue(NetworkAddress.isValid("10.0.0.1"));
		// Three octets, a non-digit, an octet above 255, and too few IPv6 groups all fail
		// validation.
		assertFalse(NetworkAddress.isValid("10.0.0"));
		assertFalse(NetworkAddress.isValid("10.0.x.1"));
		assertFalse(NetworkAddress.isValid("10.0.0.256"));
		assertFalse(NetworkAddress.isValid("1:2"));
	}

	@Test
	public void accessRestrictions() throws Throwable {
		NetworkAccessRestriction lan = new NetworkAccessRestriction("http",
				Arrays.asList(v4("192.168.1.0", "255.255.255.0")), false);
		NetworkAccessRestriction tls = new NetworkAccessRestriction(null,
				Arrays.asList(v4("10.0.0.0", "255.0.0.0")), true);
		// A restriction built with no arguments matches any origin.
		assertTrue(new NetworkAccessRestriction().matches(a("8.8.8.8")));
		// The tls rule matches only when the connection is secure.
		assertFalse(tls.matches(a("10.1.1.1"), false));
		assertTrue(tls.matches(a("10.1.1.1"), true));
		List<NetworkAccessRestriction> rs = Arrays.asList(lan, tls);
		// Rules for the protocol win over the protocol-less ones.
		assertTrue(NetworkAccessRestriction.matches(rs, "HTTP", a("192.168.1.9"), false));
		assertFalse(NetworkAccessRestriction.matches(rs, "http", a("10.1.1.1"), true));
		assertTrue(NetworkAccessRestriction.matches(rs, "ssh", a("10.1.1.1"), true));
		assertFalse(NetworkAccessRestriction.matches(rs, "ssh", a("192.168.1.9"), true));
	}

	@Test
	public void removingEveryAddressAllowsNoOrigin() throws Throwable {
		NetworkAccessRestriction lan = new NetworkAccessRestriction(Arrays.asList(v4("192.168.1.0", "255.255.255.0")));
		// Removing the only network reports true.
		assertTrue(lan.removeIfExists(new NetworkAccessRestriction(Arrays.asList(v4("192.168.1.0", "255.255.255.0")))));
		assertFalse(lan.matches(a("192.168.1.7")));
		// Once the last network is removed, the restriction matches nothing, unlike a restriction
		// built with no addresses at all.
		assertFalse(lan.matches(a("8.8.8.8")));
	}
}
