package arc.resource;

import arc.xml.XmlWriter;

/**
 *  Basic interface for locators to the byte source.
 */

public interface ResourceLocator {

    /**
     * Names the access protocol; ResourcePacket writes it as the "proto" attribute of its resource
     * element.
     */
    public String protocol();

    /**
     * Inserts the description for the element
     * (i.e. the information required to obtain a reference to and
     * query the attributes for the element).
     * The 'full' parameter allows different levels of detail to
     * be included such that implementations can provide minimal
     * descriptions for Inquiry/Identify calls.
     */
    public void describe(XmlWriter w, boolean full) throws Throwable;

    /**
     * Allows the locator to release any native resources.
     */
    public void discard();
}
