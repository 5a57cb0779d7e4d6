package arc.network;

import arc.dtype.HierarchicalId;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;

import java.net.InetAddress;
import java.util.Objects;
import java.util.StringTokenizer;

// Represents an IP network address, in that it is BOTH ...
// - The address of a host
// - The network such as 10.2.0.0
//
// Used to represent a range of IP addresses associated with a network
// based on the network address and netmask

public class NetworkAddress {
  public enum Version {
    IP_V4, IP_V6;

    /**
     * Maps 4 or 6 to a version; any other number gives null, so callers must check.
     */
    public static Version version(int vn) {
      switch (vn) {
      case 4:
        return IP_V4;
      case 6:
        return IP_V6;
      default:
        return null;
      }
    }

    public int number() {
      switch (this) {
      case IP_V4:
        return 4;
      case IP_V6:
        return 6;
      default:
        return 0;
      }
    }
  }

  /**
   * Values are stored as given; the network address is expected to have its host bits zero, or
   * match() never accepts an IPv4 host.
   */
  public NetworkAddress(HierarchicalId networkAddress, HierarchicalId netmask,
      Version version) {
    _networkAddress = networkAddress;
    _netmask = netmask;
    _version = version;
  }
  
  public Version version() {
    return _version;
  }

  public String description() {
    return _description;
  }

  public void setDescription(String description) {
    _description = description;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof NetworkAddress) {
      NetworkAddress na = (NetworkAddress) o;
      return equals(na);
    }
    return false;
  }

  /**
   * The description is not part of equality, so two addresses differing only in description are
   * equal.
   */
  public boolean equals(NetworkAddress na) {
    if (!_version.equals(na._version)) {
      return false;
    }
    if (!ObjectUtil.equals(_networkAddress, na._networkAddress)) {
      return false;
    }
    if (!ObjectUtil.equals(_netmask, na._netmask)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_version, _networkAddress, _netmask);
  }

  /**
   * Shallow copy: the copy shares the same HierarchicalId instances for address and mask.
   */
  public NetworkAddress duplicate() {
    NetworkAddress cp = new NetworkAddress(_networkAddress, _netmask, _version);
    cp.setDescription(_description);
    return cp;
  }

  /**
   * checks if a given netmask is valid.
   * A valid netmask will not have the format 255.0.0.255 and only contain the values 0, 128, 192, 224, 240, 248, 252, 254 or 255 in the sections
   */
  public static boolean isValidNetmask(InetAddress netmask) {
    // Only the dotted IPv4 form is examined; each octet is parsed as a decimal short.
    String[] buffer = netmask.getHostAddress().split("\\.");
    short[] octet = new short[buffer.length];
    for (int i = 0; i < buffer.length; i++) { // parse to a short number
      octet[i] = Short.parseShort(buffer[i]);
    }

    boolean foundZero = false;
    for (int i = 0; i < octet.length; i++) {
      if (octet[i] == 0) {
        foundZero = true;
      }
      else if (foundZero) {
        return false;
      }
      else {
        // An octet below 255 ends the run of one bits, so it is the boundary octet.
        if (octet[i] != 255) {
          foundZero = true;
        }
        if (octet[i] != 255 && octet[i] != 254 && octet[i] != 252 && octet[i] != 248 && octet[i] != 240 && octet[i] != 224 && octet[i] != 192 && octet[i] != 128) {
          return false;
        }
      }
    }

    return true;
  }

  public HierarchicalId networkAddress() {
    return _networkAddress;
  }

  /**
   * the network address as a string, or null if the version is unknown
   */
  public String networkAddressAsString() {
    if (_version == Version.IP_V4) {
      return convertToIpv4String(_networkAddress);
    }
    else if (_version == Version.IP_V6) {
      return convertToIpv6String(_networkAddress);
    } else
      return null;

  }

  /**
   * the NetworkAddress network is converted into an InetAddress
   */
  public InetAddress inetAddress() throws Throwable {
    return convertToAddress(_networkAddress);
  }

  public HierarchicalId netmask() {
    return _netmask;
  }

  /**
   * the netmask as a string, or null if there is no netmask
   */
  public String netmaskAsString() {
    if (_netmask == null) {
      return null;
    }
    return _netmask.toString();
  }

  private static String convertToIpv4String(HierarchicalId hid) {
    return hid.toString();
  }
  
  private static String convertToIpv6String(HierarchicalId hid) {
    String s = null;
    // Each level is written as hex without leading zeros and without "::" compression, e.g. levels
    // 0x2001,0xdb8,0,0,0,0,0,1 give "2001:db8:0:0:0:0:0:1". An id of depth 0 gives null.
    for (int i=0; i<hid.depth(); i++) {
      if (s == null) {
        s = Long.toHexString(hid.get(i));
      }
      else {
        s = s + ":" + Long.toHexString(hid.get(i));
      }
    }
    return s;
  }
  
  private String convertToString() {
    if (_version.equals(Version.IP_V4)) {
      return convertToIpv4String(_networkAddress);
    }
    else if (_version.equals(Version.IP_V6)) {
      return convertToIpv6String(_networkAddress);
    }
    else
      return null;
  }

  public InetAddress convertToAddress(HierarchicalId hid) throws Throwable {
    return InetAddress.getByName(convertToString());
  }

  public static Version version(String ip) {
    if (ip.indexOf('.') != -1) {
      return Version.IP_V4;
    }
    else if (ip.indexOf(':') != -1) {
      return Version.IP_V6;
    }
    return null;
  }

  /**
   * Exactly four parts are read. Too few throws NoSuchElementException, non-numeric text throws
   * NumberFormatException, and values outside 0..255, extra parts or empty parts throw
   * AssertionError.
   */
  private static int[] splitIPv4(String ip) {
    if (ip.indexOf('.') == -1) {
      return null;
    }
    int[] result = new int[4];
    StringTokenizer st = new StringTokenizer(ip, ".");
    for (int i = 0; i < 4; i++) {
      result[i] = Integer.parseInt(st.nextToken());
      if (result[i] < 0) {
        throw new AssertionError(
            "IPv4 address field must be >= 0. Found: " + result[i]);
      }
      if (result[i] > 255) {
        throw new AssertionError(
            "IPv4 address field must be <= 255. Found: " + result[i]);
      }
    }
    if (st.hasMoreTokens() || ip.startsWith(".") || ip.endsWith(".") || ip.contains("..")) {
      throw new AssertionError("Malformed IPv4 address: " + ip);
    }
    return result;
  }

  private static int[] splitIPv6(String ip) {
    if (ip.indexOf(':') == -1) {
      return null;
    }
    ip = ip.trim();
    // First check the number of field separator characters
    int nbc = StringUtil.count(ip, ':');
    // Can't have more than 7 separators
    if (nbc > 7) {
      throw new AssertionError("Malformed IPv6 address: " + ip);
    }

    // Some cases are easy. The addresses with :: present double counts
    // the number of :'s in the address
    int idx = ip.indexOf("::");
    // nbc counted both colons of the pair, hence minus 2. Explicit fields are nbc+2 with a prefix
    // and nbc+1 without, so zeros fill the rest to 8. Example "fe80::1": nbc 0, six zeros, giving
    // "fe80:0:0:0:0:0:0:1".
    if (idx != -1) {
      nbc -= 2;
      String ipp = null;
      int nbz;
      if (idx > 0) {
        ipp = ip.substring(0, idx) + ":";
        nbz = 6 - nbc;
      }
      else {
        nbz = 7 - nbc;
      }
      for (int i = 0; i < nbz; i++) {
        if (ipp == null) {
          ipp = "0:";
        }
        else {
          ipp += "0:";
        }
      }

      // With nothing after the "::" (but a zone), its last zero field is written here.
      String rest = ip.substring(idx + 2);
      ipp += (rest.length() == 0 || rest.charAt(0) == '%') ? "0" + rest : rest;
      // A second "::" survives the expansion and is rejected here.
      if (ipp.contains("::")) {
        throw new AssertionError(
            "IPv6 addresses can only contain one instance of zero suppression colon pair. Found: "
                + ip);
      }
      ip = ipp;
    }

    // Strip any zone index suffix
    idx = ip.indexOf('%');
    // The zone is stripped after expansion, so "fe80::1%eth0" still expands first and then loses
    // its suffix.
    if (idx != -1) {
      ip = ip.substring(0, idx);
    }

    // Otherwise at this point, there should be exactly 8 fields, and each field
    // should be an integer between 0 and 65535.
    int[] result = new int[8];
    // Exactly eight hex tokens are read; fewer throws NoSuchElementException.
    StringTokenizer st = new StringTokenizer(ip, ":");
    for (int i = 0; i < 8; i++) {
      String tok = st.nextToken();
      result[i] = Integer.parseInt(tok, 16);
      if (result[i] < 0) {
        throw new AssertionError(
            "IPv6 address field must be >= 0. Found: " + tok);
      }
      if (result[i] > 65535) {
        throw new AssertionError(
            "IPv6 address field must be <= 65535. Found: " + tok);
      }
    }
    return result;
  }

  /**
   * Malformed text, which the split methods throw on, gives false. The length checks always pass,
   * because the split methods return fixed-size arrays.
   */
  public static boolean isValid(String ip) {
    Version v = version(ip);
    if (v == null) {
      return false;
    }
    try {
      switch (v) {
      case IP_V4:
        int[] ids = splitIPv4(ip);
        if (ids == null) {
          return false;
        }
        if (ids.length != 4) {
          return false;
        }
        break;
      case IP_V6:
        ids = splitIPv6(ip);
        if (ids == null) {
          return false;
        }
        if (ids.length != 8) {
          return false;
        }
        break;
      }
    } catch (RuntimeException | AssertionError e) {
      return false;
    }

    return true;
  }

  public static HierarchicalId parseToId(String ip) {
    Version v = version(ip);
    return parseToId(ip, v);
  }

  /**
   * v must not be null: a switch on a null enum throws NullPointerException.
   */
  public static HierarchicalId parseToId(String ip, Version v) {
    int[] ids = null;
    switch (v) {
    case IP_V4:
      ids = splitIPv4(ip);
      break;
    case IP_V6:
      ids = splitIPv6(ip);
      break;
    }
    if (ids == null) {
      return null;
    }
    long[] hid = new long[ids.length];
    for (int i = 0; i < ids.length; i++) {
      hid[i] = ids[i];
    }
    return new HierarchicalId(hid);
  }

  private static int convertHierarchicalIdToInteger(HierarchicalId id) {
    if (id == null) {
      return 0;
    }
    long[] idArr = id.toArray();
    int composite = 0;
    for (int i = 0; i < idArr.length; i++) {
      composite <<= 8;
      // Each part is a single byte; only 4 of them
      // fit within an int
      composite |= ((int) idArr[i]);
    }
    return composite;
  }

  private static int[] convertHierarchicalIdToIntArr(HierarchicalId id) {
    if (id == null) {
      return null;
    }
    long[] idArr = id.toArray();
    int[] arr = new int[idArr.length];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = (int) idArr[i];
    }
    return arr;
  }

  /**
   * Only a host of the same version can match.
   */
  public boolean match(InetAddress hostAddress) {
    if (hostAddress == null) {
      return false;
    }
    String ha = hostAddress.getHostAddress();
    Version v = version(ha);
    if (!v.equals(this._version)) {
      return false;
    }
    switch (v) {
    case IP_V4:
      int network = convertHierarchicalIdToInteger(_networkAddress);
      int netmask = convertHierarchicalIdToInteger(_netmask);
      int[] hostIP = splitIPv4(ha);

      int host = 0;
      for (int i = 0; i < hostIP.length; i++) {
        host <<= 8;
        host |= (hostIP[i]);
      }

      int broadcast = ~netmask | network;

      if ((netmask & host) == network) {
        // part of network
        // now make sure that it is the ip and not the broadcast address

        // If mask is 255.255.255.255 (-1 in the int case), then
        // the network address itself is a valid host address
        if ((host == network || host == broadcast) && netmask != -1) {
          return false;
        }
      }
      else {
        return false;
      }
      break;
    case IP_V6:
      // TODO: if IPV6 ever needs to be used, determine how
      // to appropriately deal with netmask and the
      // broadcast address
      hostIP = splitIPv6(ha);
      int[] netAddr = convertHierarchicalIdToIntArr(_networkAddress);
      // Exact match on all eight fields; the netmask plays no part.
      for (int i = 0; i < 8; i++) {
        if (hostIP[i] != netAddr[i]) {
          return false;
        }
      }
      break;
    }
    return true;
  }

  @Override
  public String toString() {
    if (_version.equals(Version.IP_V4)) {
      return String.format("%s (%s)", _networkAddress, _netmask);
    }
    else {
      // Unlike networkAddressAsString, the fields are not converted to hex here.
      return String.format("%s", _networkAddress).replace('.', ':');
    }
  }

  /**
   * parses a netmask string to a HierarchicalID.
   * Parses the netMask as an IPv4 address and then
   * checks that it has four parts
   * @param mask the string, representing the netmask
   * @return the HierarchicalID, representing the mask
   * @throws Throwable ExInvalidNetworkMask if the mask's format is invalid
   */
  public static HierarchicalId maskIfValid(String mask) throws Throwable {
    // IPv4 parsing is forced, so a mask without dots gives null and then ExInvalidNetworkMask. Bad
    // dotted text throws from splitIPv4 instead. The bit pattern is not checked; see
    // isValidNetmask.
    HierarchicalId ip = NetworkAddress.parseToId(mask, Version.IP_V4);
    if (ip != null && ip.depth() == 4) {
      return ip;
    }
    throw new ExInvalidNetworkMask(mask);
  }

  private HierarchicalId _networkAddress;
  private HierarchicalId _netmask;
  private Version _version;
  private String _description;
}
