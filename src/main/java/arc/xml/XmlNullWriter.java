/*
 * Implements each XmlWriter write operation as a no-op, so code that produces XML can run while
 * its output is thrown away.
 */
package arc.xml;

/**
 * An XmlWriter that discards everything written to it.
 */
public class XmlNullWriter extends XmlWriter {

  public void add(XmlDoc.Element e, boolean self) throws Throwable {}

  public void push(String element, String[] attributes) throws Throwable {}

  public void add(String element) throws Throwable {}

  public void setValue(String value, boolean removeUnsafe) throws Throwable {}

  public void appValue(String value) throws Throwable {}

  public void pop() throws Throwable {}

  public void popAll() throws Throwable {}

  public String streamMimeType() {
    // Returns null because no stream is produced.
    return null;
  }

  /**
   * Shared instance; having no state, one object serves all callers.
   */
  public static final XmlNullWriter INSTANCE = new XmlNullWriter();
}
