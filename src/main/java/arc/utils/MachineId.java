package arc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
	Machine Identifier

	    <P> This class provides a best-effort attempt at determining a universally
	    unique identifier for a machine, by collecting the MAC addresses reported
	    by the operating system's network tools on Linux, FreeBSD, Solaris, Mac OS,
	    AIX, Irix or Windows.  No guarantees are made as to the uniqueness of the
	    returned MAC address; test on the target platform to ensure it behaves as
	    expected.</P>
*/
public class MachineId {

	//-----------------------------------------------------------------------
	//	Constants
	//-----------------------------------------------------------------------


	/**
		Null MAC address for UNIX (Linux) platform.	 This MAC address string only
		contains characters associated with an Ethernet MAC address; specifically,
		whitespace, digits, colons, and the number 0.
	 */
	public static final String NULL_MAC_ADDRESS = "00:00:00:00:00:00";


	/**
		Alternative null MAC address for UNIX (Linux) platform.	 This MAC address
		string only contains characters associated with an Ethernet MAC address;
		specifically, whitespace, digits, colons, and the number 0.
	 */
	public static final String NULL_IP6_MAC_ADDRESS =
			"00:00:00:00:00:00:00:e0";


	//-----------------------------------------------------------------------
	//	Fields
	//-----------------------------------------------------------------------


	/**
		Patterns used to recognise MAC addresses in the output of the
		platform network commands.
	 */
	public static Pattern MAC_PATTERN =
			Pattern.compile(
					"\\p{XDigit}\\p{XDigit}:" +
					"\\p{XDigit}\\p{XDigit}:" +
					"\\p{XDigit}\\p{XDigit}:" +
					"\\p{XDigit}\\p{XDigit}:" +
					"\\p{XDigit}\\p{XDigit}:" +
					"\\p{XDigit}\\p{XDigit}");
	/**
	 * The unescaped dots match any character, so separators other than '.' also match.
	 */
	public static Pattern MAC_AIX_PATTERN =
			Pattern.compile(
					"\\p{XDigit}{1,2}." +
					"\\p{XDigit}{1,2}." +
					"\\p{XDigit}{1,2}." +
					"\\p{XDigit}{1,2}." +
					"\\p{XDigit}{1,2}." +
					"\\p{XDigit}{1,2}");
	/**
	 * The leading ": " and the trailing $ require the address to end the line after a colon and a
	 * space, as in ipconfig output.
	 */
	public static Pattern MAC_WINDOWS_PATTERN =
			Pattern.compile(": " +
					"\\p{XDigit}\\p{XDigit}-" +
					"\\p{XDigit}\\p{XDigit}-" +
					"\\p{XDigit}\\p{XDigit}-" +
					"\\p{XDigit}\\p{XDigit}-" +
					"\\p{XDigit}\\p{XDigit}-" +
					"\\p{XDigit}\\p{XDigit}$");

	//-----------------------------------------------------------------------
	//	Variables
	//-----------------------------------------------------------------------
	private static boolean _gotAddress = false;
	/**
	 * The cache is filled once by macAddresses and returned to every caller, so changes by any
	 * caller are seen by all of them.
	 */
	private static Vector<String> _addresses = new Vector<String>(4);

	//-----------------------------------------------------------------------
	//	Accessors
	//-----------------------------------------------------------------------

	/**
		This main program shows how to retrieve the machine ID. Of
		course, in order to make the identifier meaningful, you will
		probably want to pair the MAC address with the computer name.
	 */
	public static void main (String[] args) {
		try {
			System.out.println("MAC Addresses for operating system '" +
					System.getProperty("os.name") + "':");

			Vector<String> mas = macAddresses();
			if (mas != null) {
				for (int i = 0; i < mas.size(); i++) {
					String ma = mas.get(i);
					System.out.println("  " + ma);
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	/**
		Get the first 6 byte physical MAC address which could be used as a unique
		machine identifier.  Each byte is a <code>Hex</code> string and
		separated by a colon.  Eg:	 00:60:97:7a:cb:2c

		@return The Machine ID string, or null if no address was found
	 */
	public static synchronized String primaryMACAddress() {
		Vector<String> addresses = macAddresses();
		if (addresses.isEmpty()) {
			return null;
		} else {
			return addresses.get(0);
		}
	}

	/**
		Get the set of MAC addresses associated with this machine.

		@return The set of MAC addresses as a Vector
	 */
	public static synchronized Vector<String> macAddresses() {
		// Lookup runs only once per JVM, even when it finds nothing; an empty result is kept too.
		if (_gotAddress) return _addresses;

		_gotAddress = true;
		// ------- Choose the correct method. ----------
		String ma = null;

		// First try the more system specific address collection methods
		// to ensure we get if not all the useful addresses then at least
		// the primary one.
		if (_addresses.isEmpty()) {
			List<String> mas = getUnixMacAddresses();
			if (mas != null) _addresses.addAll(mas);
		}

		if (_addresses.isEmpty()) {
			List<String> mas = getWindowsMacAddresses();
			if (mas != null) _addresses.addAll(mas);
		}

		// Now remove any dodgy addresses from the list
		for (int i = 0; i < _addresses.size(); i++) {
			String mac = _addresses.get(i);
			if (mac.equalsIgnoreCase(NULL_MAC_ADDRESS) ||
					mac.equalsIgnoreCase(NULL_IP6_MAC_ADDRESS)) {
				// The index is stepped back so that the element shifted into slot i is also
				// checked.
				_addresses.remove(i--);
			}
		}

		// And return it
		return _addresses;
	}


	/*
	 * This is the code for getting the list of MAC addresses on MS
	 * Windows.  This code executes the command 'ipconfig /all' and then
	 * extracts any MAC address fields it finds.
	 */
	private static List<String> getWindowsMacAddresses() {
		List<String> mas = null;  // Assume no MAC addresses exist
		try {
			// Run the Windows command
			String command = "cmd.exe /c ipconfig /all";
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = MAC_WINDOWS_PATTERN.matcher(line);
				if (m.find()) {
					// Skip the ": " prefix included in the match. The 17-character length of
					// NULL_MAC_ADDRESS is the length of a six-byte address.
					int idx = m.start() + 2;
					String ma = line.substring(idx, idx + NULL_MAC_ADDRESS.length());
					ma = ma.replace('-', ':');
					if (mas == null) mas = new ArrayList<String>(4);
					mas.add(ma);
				}
			}
			br.close();
		} catch (Throwable e) {
			// Don't do anything, just return what was found so far.
		}
		return mas;
	}


	/**
	 * os.name is compared exactly apart from case, except for Mac OS, which is matched as a
	 * case-sensitive prefix.
	 */
	private static List<String> getUnixMacAddresses() {
		String osName = System.getProperty("os.name");
		if (osName.equalsIgnoreCase("AIX")) {
			return getAIXMacAddresses();
		} else if (
			 osName.equalsIgnoreCase("FreeBSD") ||
			 osName.equalsIgnoreCase("Linux")) {
			return getLinuxMacAddresses();
		} else if (
			 osName.equalsIgnoreCase("Solaris") ||
			 osName.equalsIgnoreCase("SunOS") ||
			 osName.startsWith("Mac OS")) {
			return getSolarisMacAddresses();
		} else if (osName.equalsIgnoreCase("Irix")) {
			return getIrixMacAddresses();
		} else {
			return null;
		}
	}


	private static List<String> getLinuxMacAddresses() {
		// Try 'ifconfig' if on Linux, and 'ip address show' if that fails
		// another time.
		List<String> mas = getLinuxMacAddressesWithIfConfig();
		// A null result moves on to the ip command; an empty output from ifconfig returns null
		// without any addresses having been added.
		if (mas != null) return mas;
		else return getLinuxMacAddressesWithIPAddressShow();
	}

	/*
	 * This is the code for getting the list of MAC addresses on Unix
	 * systems. It is fair complicated due to irregularities in provision
	 * and formatting of this information.
	 */
	private static List<String> getLinuxMacAddressesWithIfConfig() {
		BufferedReader br = null;
		List<String> mas = null;	// Assume no MAC addresses exist

		// Try '/sbin/ifconfig' first, then '/bin/ifconfig'
		try {
			String command = "/sbin/ifconfig -a";
			Process p = Runtime.getRuntime().exec(command);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		} catch (IOException e) {
			try {
				String command = "/bin/ifconfig -a";
				Process p = Runtime.getRuntime().exec(command);
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			} catch (IOException e2) {
				return mas;
			}
		} catch (Throwable e) {
			return mas;
		}

		try {
			int lineNb = 0;
			String line;
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf("HWaddr");
				// Example: "eth0 Link encap:Ethernet HWaddr 00:11:22:33:44:55" gives the rest of
				// the line after "HWaddr " with spaces trimmed.
				if (idx > 0) {
					idx += 7;
					String address = line.substring(idx).trim();
					if (mas == null) mas = new ArrayList<String>(4);
					mas.add(address);
				} else if (lineNb > 0) {
					// Only look for the 'ether ' form past the first line
					idx = line.indexOf("ether ");

					if (idx != -1) {
						idx += 6;    // Move to beginning of MAC address
						// Assumes 17 characters follow "ether "; a shorter line throws and ends
						// the scan with whatever was found so far.
						String address = line.substring(idx, idx + 17).trim();
						if (mas == null) mas = new ArrayList<String>(4);
						mas.add(address);
					}
				}
				lineNb++;
			}
			br.close();
		} catch (Throwable e) {
			// Don't do anything, just return what was found so far.
		}
		return mas;
	}


	/*
	 * This is a completely different way of getting the MAC addresses
	 * from a Linux system using the 'ip' command.  This code should only
	 * ultimately be used when the 'ifconfig' fails completely.
	 */
	private static List<String> getLinuxMacAddressesWithIPAddressShow() {
		BufferedReader br = null;
		List<String> mas = null;	// Assume no MAC addresses exist

		// Try 'ip address show' first
		try {
			String command = "/sbin/ip address show";
			Process p = Runtime.getRuntime().exec(command);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		} catch (IOException e) {
			try {
				String command = "/usr/sbin/ip address show";
				Process p = Runtime.getRuntime().exec(command);
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			} catch (IOException e2) {
				return mas;
			}
		} catch (Throwable e) {
			return mas;
		}

		try {
			String line;
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf("link/ether");
				if (idx > 0) {
					// The address follows 'link/ether ' and ends at the next space
					idx += 11;
					// If no space follows, idx2 is -1 and substring throws, which ends the scan.
					int idx2 = line.indexOf(' ', idx);
					String address = line.substring(idx, idx2).trim();
					if (mas == null) mas = new ArrayList<String>(4);
					mas.add(address);
				}
			}
			br.close();
		} catch (Throwable e) {
			// Don't do anything, just return what was found so far.
		}
		return mas;
	}


	private static List<String> getSolarisMacAddresses() {
		List<String> mas = null;	   // Assume no MAC addresses exist

		// Try 'ifconfig'
		try {
			String command = "/sbin/ifconfig -a";
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf("ether");
				// idx > 0 skips a match at column 0. This also matches "ether" inside longer
				// words.
				if (idx > 0) {
					String address = line.substring(idx + 6).trim();
					String ma = putBackLeadingZeros(address, ":");
					if (mas == null) mas = new ArrayList<String>(4);
					mas.add(ma);
				}
			}
			br.close();
		} catch (Throwable e) {
			// Don't do anything, just return what was found so far.
		}
		return mas;
	}


	private static List<String> getIrixMacAddresses() {
		Vector<String> mas = null;	   // Assume no MAC addresses exist

		// Try 'netstat' command
		try {
			String command = "netstat -ian";
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = MAC_PATTERN.matcher(line);
				if (m.find()) {
					int idx = m.start();
					String ma = line.substring(idx, idx + NULL_MAC_ADDRESS.length());
					if (mas == null) mas = new Vector<String>(4);
					mas.addElement(ma);
				}
			}
			br.close();
		} catch (Throwable e) {
			// Don't do anything, just return what was found so far.
		}
		return mas;
	}


	private static Vector<String> getAIXMacAddresses() {
		Vector<String> mas = null;	   // Assume no MAC addresses exist

		// Try 'netstat' command
		try {
			String command = "netstat -in";
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf("link#");
				// Only lines with a link# entry carry a hardware address in netstat -in output.
				if (idx > 0) {
					Matcher m = MAC_AIX_PATTERN.matcher(line);
					if (m.find()) {
						String ma = putBackLeadingZeros(
								 line.substring(m.start(), m.end()), ".");
						if (mas == null) mas = new Vector<String>(4);
						mas.addElement(ma);
					}
				}
			}
			br.close();
		} catch (Throwable e) {
			// Don't do anything, just return what was found so far.
		}
		return mas;
	}


	/*
	 * Upper-cases the address, pads single digit parts with a leading zero
	 * and joins the parts with colons.
	 */
	private static String putBackLeadingZeros(String address, String separator) {
		String ma = null;
		StringTokenizer t = new StringTokenizer(address.toUpperCase(), separator);
		while (t.hasMoreTokens()) {
			String part = t.nextToken();
			if (part.length() == 1) part = "0" + part;
			if (ma == null) {
				ma = part;
			} else {
				ma += ":" + part;
			}
		}
		return ma;
	}
}
