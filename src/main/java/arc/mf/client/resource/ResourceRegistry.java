/*
 * Maps protocol names to ResourceFactory instances in a static map, guarded by locking on the map.
 * Descriptors are routed to the factory named by their proto attribute.
 */
package arc.mf.client.resource;

import arc.xml.XmlDoc;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of factories for network-based resources, keyed by the
 * protocol named in a resource descriptor.
 */
public class ResourceRegistry {
	
	private static Map<String, ResourceFactory> _fs = new HashMap<String, ResourceFactory>();
	
	/**
	 * Registration is first-come only. A second factory for the same protocol raises
	 * AssertionError instead of replacing the first.
	 */
	public static void add(String proto, ResourceFactory f) {
		
		synchronized (_fs) {
			if (_fs.containsKey(proto)) {
				throw new AssertionError("Resource protocol already registered: "
						+ proto);
			}
			_fs.put(proto, f);
		}
	}
	
	public static Resource create(XmlDoc.Element re) throws Throwable {
	
		// A null descriptor yields null, not an error.
		if (re == null)
			 return null;
		
		String proto = re.value("@proto");
		if (proto == null) {
			throw new AssertionError("Protocol error: missing proto attribute for resource descriptor.");
		}
		
		return create(proto, re);
	}
	
	public static Resource create(String proto, XmlDoc.Element re)
			throws Throwable {
		ResourceFactory f;
		synchronized (_fs) {
			f = _fs.get(proto);
		}
		if (f == null) {
			throw new AssertionError("Protocol error: unknown I/O protocol suggested by other party: " + proto);
		}
		// The factory runs outside the lock, so other lookups are not held while it builds.
		return f.create(re);
	}
	

	
}
