/*
 * Keeps numbered versions of XML documents in one tree: an mvdoc root holding a version counter
 * element and a docs element. add wraps each document in a doc element whose v attribute takes the
 * next counter value, so numbers keep rising and are not reused after remove. version finds a
 * document by its v attribute, latest takes the last doc child, and save writes the whole root to
 * a writer.
 */
package arc.xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

public class XmlMvDoc {

  public static class ExNoVersion extends Throwable {
    public ExNoVersion(int version) {
      super("Document version " + version + " not found.");
    }
  }

  public XmlMvDoc() {
    _root = new XmlDoc.Element("mvdoc");
    _ve = new XmlDoc.Element("version", "0");
    _root.add(_ve);
    _docs = new XmlDoc.Element("docs");
    _root.add(_docs);
  }

  /**
   * The given root must already have version and docs children, since later calls use them
   * directly.
   */
  public XmlMvDoc(XmlDoc.Element root) throws Throwable {
    _root = root;
    _ve = root.element("version");
    _docs = root.element("docs");
  }

  public XmlDoc.Element root() {
    return _root;
  }


  public static XmlMvDoc parse(String xml) throws Throwable {
    return parse(new StringReader(xml));
  }

  public static XmlMvDoc parse(InputStream in, int enc) throws Throwable {
    XmlDoc doc = new XmlDoc();
    return new XmlMvDoc(doc.parse(in, enc));
  }

  public static XmlMvDoc parse(Reader in) throws Throwable {
    XmlDoc doc = new XmlDoc();
    return new XmlMvDoc(doc.parse(in));
  }


  public int size() {
    return _docs.nbElements();
  }

  public void add(XmlDoc.Element e) throws Throwable {
    XmlDoc.Element ve = new XmlDoc.Element("doc");
    ve.add(new XmlDoc.Attribute("v", nextVersionNumber()));

    ve.add(e);
    _docs.add(ve);
  }

  public XmlDoc.Element version(int version) throws Throwable {
    // Looks the wrapper up by its v attribute, e.g. version 3 searches doc[@v='3']; the stored
    // document is its first child.
    XmlDoc.Element e = _docs.element("doc[@v='" + version + "']");
    if (e == null) {
      throw new ExNoVersion(version);
    }
    return e.elementAt(0);
  }


  public XmlDoc.Element latest() throws Throwable {
    int size = _docs.nbElements();
    if (size == 0) return null;
    // Relies on add appending in order, so the last doc child holds the newest document.
    return _docs.elementAt(size-1).elementAt(0);
  }

  public XmlDoc.Element remove(int version) throws Throwable {
 
    XmlDoc.Element e = version(version);
    if (e == null) return null;

    // version() has already thrown ExNoVersion if the doc is absent, so this lookup finds the
    // wrapper to remove.
    _docs.remove(_docs.element("doc[@v='" + version + "']"));

    return e;
  }


  public void save(XmlWriter w) throws Throwable {
    w.add(_root);
  }

 
  private String nextVersionNumber() throws Throwable {
    // A new document's counter starts at 0, so the first add gets v=1 and the counter element then
    // stores 1.
    int v = _ve.intValue();
    v++;
    String vs = String.valueOf(v);
    _ve.setValue(vs);
    return vs;
  }


  private XmlDoc.Element _root;
  private XmlDoc.Element _ve;
  private XmlDoc.Element _docs;
}
