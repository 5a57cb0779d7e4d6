package arc.mf.client.resource;

import arc.xml.XmlDoc;

/**
 * Interface specifying method to build network-based ARC resources,
 * supporting a specific data transfer protocol.
 */
public interface ResourceFactory {

	/**
	 * Builds a resource from its XML descriptor; failures propagate to the caller.
	 */
	public Resource create(XmlDoc.Element re) throws Throwable;
	
}
