/*
 * Resolves every external entity to an empty stream, so parsing with it reads no external content;
 * INSTANCE is a shared object.
 */
package arc.xml;

import arc.streams.NullInputStream;

import java.io.InputStream;

public class XmlNoEntityResolver implements XmlEntityResolver {



  public InputStream resolve(String publicID, String systemID) throws Throwable {
    return new NullInputStream(0L);
  }	


  public static final XmlNoEntityResolver INSTANCE = new XmlNoEntityResolver();

}
