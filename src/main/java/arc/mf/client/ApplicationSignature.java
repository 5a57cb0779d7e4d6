package arc.mf.client;

import arc.xml.XmlWriter;

/**
 * Adds an application signature to the arguments of the logon request.
 */
public interface ApplicationSignature {

    /**
     * Writes into the logon arguments through w and may throw any Throwable.
     */
    public void add(XmlWriter w) throws Throwable;

}
