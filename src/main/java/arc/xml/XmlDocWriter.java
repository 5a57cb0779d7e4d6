/*
 * Adapts the XmlWriter operations onto an XmlDocMaker, so writes build an in-memory element tree
 * instead of text. Each call forwards to the maker's matching push, add, value or pop method, and
 * root or document returns the bottom element of that tree.
 */
package arc.xml;

import arc.streams.LongInputStream;

import java.util.EmptyStackException;

public class XmlDocWriter extends XmlWriter {

  public XmlDocWriter() {
    // Starts with a maker whose stack already holds an element named root, so adds work at once
    // without a push.
    this(new XmlDocMaker("root"));
  }

  public XmlDocWriter(XmlDoc.Element re) {
    this(new XmlDocMaker(re));
  }

  public XmlDocWriter(String rootName) {
    this(new XmlDocMaker(rootName));
  }

  public XmlDocWriter(XmlDocMaker dm) {
    _dm = dm;
  }


  public XmlDoc.Element root() {
    return _dm.root();
  }

  public XmlDoc.Element document() {
    return _dm.root();
  }


  public void add(XmlDoc.Element e, boolean self) throws Throwable {
    _dm.add(e, self);
  }

  public void add(XmlDoc.Element e, XmlDocDefinition.Element ed, boolean self, XmlValueMask vm) throws Throwable {
    _dm.add(e, ed, self, vm);
  }

  public void push(String element, String[] attributes) throws Throwable {
    _dm.push(element, attributes);
  }

  public void add(String element) throws Throwable {
    _dm.add(element);
  }

  public void setValue(String value, boolean removeUnsafe) {
    _dm.setValue(value);
  }

  public void appValue(String value) throws Throwable {
    _dm.appValue(value);
  }

  public void pop() throws EmptyStackException {
    // Throws EmptyStackException when nothing is left on the maker's stack.
    _dm.pop();
  }

  public void popAll() {
    // The root returned by the maker is dropped; afterwards the stack and root are cleared, so
    // root() returns null until a new push.
    _dm.popAll();
  }

  public void clear() {
    _dm.clear();
  }


  public LongInputStream stream() throws Throwable {
    throw new Exception("not implemented");
  }

  public String streamMimeType() { 
    return STREAM_MIME_TYPE;
  }


  public static final String STREAM_MIME_TYPE = "text/xml";
  private XmlDocMaker _dm;

}
