package arc.xml;

/**
 * An XmlWriter that discards everything written to it.
 */
public class XmlEmptyWriter extends XmlWriter {

  /**
   * Every write is ignored without error, even pops with nothing pushed.
   */
  public void add(XmlDoc.Element e, boolean self) throws Throwable {
  }

  public void add(String element) throws Throwable {
  }

  public void appValue(String value) throws Throwable {
  }

  public void pop() throws Throwable {
  }

  public void popAll() throws Throwable {
  }

  public void push(String element, String[] attributes) throws Throwable {
  }

  public void setValue(String value, boolean removeUnsafe) throws Throwable {
  }

  /**
   * There is no resultant stream, so no MIME type.
   *
   * @return null.
   */
  public String streamMimeType() {
    return null;
  }
}
