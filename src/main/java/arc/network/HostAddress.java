package arc.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides host address resolution and caching.
 */
public class HostAddress {
    /** Request any IP protocol type */
    public static final int IPV_ANY = 0;

    /** Request an IP V4 address */
    public static final int IPV_4 = 4;

    /** Request an IP V6 address */
    public static final int IPV_6 = 6;

    /**
     * Thrown to indicate that the given host name or IP has a duplicate DNS entry
     *
     */
    public static class ExExists extends Throwable {
        public ExExists(String host, String address) {
            super("A DNS entry already exists for host '" + host + "' with address: " + address);
        }
    }

    /**
     * Thrown to indicate that the given host name or IP has not had a DNS entry
     *
     */
    public static class ExNotFound extends Throwable {
        public ExNotFound(String host) {
            super("DNS entry not found for host: " + host);
        }
    }

    /**
     * Thrown to indicate that the given host name or IP address does not
     * exist or cannot be reached
     *
     */
    public static class ExHostUnknown extends UnknownHostException {
        private String _host;

        public ExHostUnknown(String host) {
            super(host);
            _host = host;
        }

        public String host() {
            return _host;
        }

        public String getMessage() {
            return "Invalid or non-resolvable host address: " + host();
        }
    }

    /**
     * Cache of host name to its first resolved address; all access goes through synchronized
     * static methods.
     */
    private static Map _addresses = new HashMap();

    public static void initialize() {
        // Disable caching of successful JVM DNS look-ups
        Security.setProperty("networkaddress.cache.ttl", "0");
    }

    /**
     * Resolve the IP address for the given host name
     * @param host the host DNS name e.g. 'www.host.example'
     * @return the 'InetAddress' for 'host'
     */
    public static InetAddress getByName(String host) throws UnknownHostException {
        return getByName(IPV_ANY, host);
    }

    /**
     * Resolve the IP address for the given host name
     * @param ipv an IPV constant
     * @param host the host DNS name e.g. 'www.host.example'
     * @return the 'InetAddress' for 'host'
     */
    public static synchronized InetAddress getByName(int ipv, String host) throws UnknownHostException {
        // The cache ignores ipv, so one entry serves all protocol requests for a host.
        InetAddress ia = (InetAddress) _addresses.get(host);
        if (ia == null) {
            ia = resolveHostAddress(ipv, host);
            if (ia == null) {
                // Failures throw rather than return null, so nothing is cached for a host that
                // does not resolve.
                return null;
            }
            _addresses.put(host, ia);
        }
        if (ipv == IPV_ANY) {
            return ia;
        }
        if ((ipv == IPV_4) && (ia instanceof Inet4Address)) {
            return ia;
        }
        if ((ipv == IPV_6) && (ia instanceof Inet6Address)) {
            return ia;
        }
        // A cached address of the wrong family is bypassed by a fresh lookup, and that result is
        // not cached.
        return resolveHostAddress(ipv, host);
    }

    /**
     * Resolve the IP address for the given host name
     * @param host the host DNS name e.g. 'www.host.example'
     * @return the IP address for 'host'
     * @exception ExHostUnknown if the DNS look-up fails
     */
    public static InetAddress resolveHostAddress(String host) throws UnknownHostException {
        return resolveHostAddress(IPV_ANY, host);
    }

    /**
     * Resolve the IP address for the given host name
     * @param ipv an IPV constant
     * @param host the host DNS name e.g. 'www.host.example'
     * @return the IP address for 'host'
     * @exception ExHostUnknown if the DNS look-up fails or no address of the requested type exists
     */
    public static InetAddress resolveHostAddress(int ipv, String host) throws UnknownHostException {
        try {
            InetAddress[] ias = InetAddress.getAllByName(host);
            if (ipv == IPV_4) {
                for (int i = 0; i < ias.length; i++) {
                    if (ias[i] instanceof Inet4Address) {
                        return ias[i];
                    }
                }
                throw new ExHostUnknown(host);
            } else if (ipv == IPV_6) {
                for (int i = 0; i < ias.length; i++) {
                    if (ias[i] instanceof Inet6Address) {
                        return ias[i];
                    }
                }
                throw new ExHostUnknown(host);
            }
            // For IPV_ANY the first address in resolver order is used, with no preference between
            // families.
            return ias[0];
        } catch (UnknownHostException uhe) {
            throw new ExHostUnknown(host);
        }
    }

    /**
     * Resolve all IP addresses for the given host name
     * @param ipv an IPV constant
     * @param host the host DNS name e.g. 'www.host.example'
     * @return the IP addresses for 'host'
     * @exception ExHostUnknown if the DNS look-up fails or no address of the requested type exists
     */
    public static List<InetAddress> resolveHostAllAddresses(int ipv, String host) throws UnknownHostException {
        List<InetAddress> rias = null;
        try {
            InetAddress[] ias = InetAddress.getAllByName(host);
            if (ipv == IPV_4) {
                for (int i = 0; i < ias.length; i++) {
                    if (ias[i] instanceof Inet4Address) {
                        if (rias == null) {
                            rias = new ArrayList<InetAddress>();
                        }
                        rias.add(ias[i]);
                    }
                }
            } else if (ipv == IPV_6) {
                for (int i = 0; i < ias.length; i++) {
                    if (ias[i] instanceof Inet6Address) {
                        if (rias == null) {
                            rias = new ArrayList<InetAddress>();
                        }
                        rias.add(ias[i]);
                    }
                }
            } else {
                if (rias == null) {
                    rias = new ArrayList<InetAddress>(ias.length);
                }
                for (int i = 0; i < ias.length; i++) {
                    if (rias == null) {
                        rias = new ArrayList<InetAddress>();
                    }
                    rias.add(ias[i]);
                }
            }
        } catch (UnknownHostException uhe) {
            throw new ExHostUnknown(host);
        }
        // An empty result for the requested family is reported the same way as an unresolvable
        // host.
        if (rias == null) {
            throw new ExHostUnknown(host);
        }
        return rias;
    }

    /**
     * Detect if the host address has changed
     * @param host the host DNS name e.g. 'www.host.example'
     * @return true if the host IP address has changed, false otherwise
     */
    public static boolean hasChanged(String host) throws UnknownHostException {
        // The first call for a host caches its address, so the comparison that follows usually
        // finds no change.
        InetAddress ia = getByName(host);
        if (ia == null) {
            return true;
        }
        InetAddress ib = resolveHostAddress(host);
        if (ib == null) {
            return true;
        }
        // Only the cached address is compared; a changed address is not written back, so the
        // change keeps being reported until reset() is called.
        if (ia.equals(ib)) {
            return false;
        }
        return true;
    }

    /**
     * If the host address has changed, get the new address
     * @param host the host DNS name e.g. 'www.host.example'
     * @return the new IP address for 'host' or null if the address has not changed
     */
    public static InetAddress addressIfChanged(String host) throws UnknownHostException {
        InetAddress ia = getByName(host);
        if (ia == null) {
            return null;
        }
        InetAddress ib = resolveHostAddress(host);
        if (ib == null) {
            return null;
        }
        if (ia.equals(ib)) {
            return null;
        }
        return ib;
    }

    /**
     * Return a map containing: Host name -> InetAddress
     * @return host name to IP address map (may be empty)
     */
    public static synchronized Map entries() {
        // Returns a sorted copy, so callers can iterate without holding the lock.
        return new TreeMap(_addresses);
    }

    /**
     * Add a host name to the cache
     * @param host the host DNS name e.g. 'www.host.example'
     * @param ia the IP address for this host entry name
     * @exception ExExists if this entry already exists in the cache
     */
    public static synchronized void add(String host, InetAddress ia) throws Throwable {
        InetAddress eia = (InetAddress) _addresses.get(host);
        if (eia != null) {
            // Existing entries must be replaced with reset(), which overwrites without checking.
            throw new ExExists(host, eia.getHostAddress());
        }
        _addresses.put(host, ia);
    }

    /**
     * Reset the host IP address
     * @param host the host DNS name e.g. 'www.host.example'
     * @param ia the new IP address for this host entry
     */
    public static synchronized void reset(String host, InetAddress ia) throws Throwable {
        _addresses.put(host, ia);
    }

    /**
     * Remove a host entry name from the cache
     * @param host the host DNS name e.g. 'www.host.example'
     * @return true if the entry was removed, false otherwise i.e. the entry did not exist
     */
    public static synchronized boolean remove(String host) {
        if (_addresses.remove(host) == null) {
            return false;
        }
        return true;
    }

    /**
     * Remove all host entries from the cache
     */
    public static synchronized void removeAll() {
        _addresses.clear();
    }

}
