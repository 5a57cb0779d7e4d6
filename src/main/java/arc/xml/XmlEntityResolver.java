/*
 * Supplies the input for an external entity named by public and system IDs.
 */
package arc.xml;

import java.io.InputStream;

public interface XmlEntityResolver {


  InputStream resolve(String publicID, String systemID) throws Throwable;	


}
