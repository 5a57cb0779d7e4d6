package arc.xml;

import arc.dtype.BooleanType;
import arc.dtype.DateType;
import arc.dtype.FormattedDate;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.utils.Transformer;
import arc.visit.ContainerOfValues;
import arc.xml.xpath.XPath;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * An in-memory XML document: text is parsed (by XmlParser, building through an XmlDocMaker) into a
 * tree of elements and attributes, which can be read by path, edited and written back as text.
 */
public class XmlDoc {

  /**
   * Encodings accepted by parse(InputStream,int).
   */
  public static final int ENCODING_UTF8 = 1;
  public static final int ENCODING_ISO_8859_1 = 2;

  /**
   * A failure to parse a document, with where it failed.
   */
  public static class ExParseError extends Exception {
    private String _context;
    private String _location;

    public ExParseError(String msg, Throwable cause) {
      super(msg, cause);
    }

    public void setContext(String context) {
      _context = context;
    }

    public void setLocation(String location) {
      _location = location;
    }

    public String context() {
      return (_context);
    }

    public String location() {
      return (_location);
    }

    @Override
    public String getMessage() {
      String msg = super.getMessage();
      if (_location != null) {
        msg = msg + " [" + _location + "]";
      }
      if (_context != null) {
        msg = msg + " in: " + _context;
      }
      return (msg);
    }
  }

  /**
   * Visits a tree: push on entering an element, visit for each of its attributes and child
   * elements, pop on leaving it.
   */
  public interface ScopedNodeVisitor {
    public void push(Element e) throws Throwable;
    public boolean visit(Node n) throws Throwable;
    public void pop(Element e) throws Throwable;
  }

  /**
   * Common part of elements and attributes: a (qualified) name and a value, kept both as text
   * and, when given so, as the typed value it came from.
   */
  public static abstract class Node {
    private String _qname;
    private String _name;
    private String _value;
    private Object _nativeValue;
    private Element _parent;

    protected Node(String name, Object value) {
      setQName(name);
      setValue(value);
    }

    private void setQName(String qname) {
      _qname = qname;
      int idx = qname == null ? -1 : qname.indexOf(':');
      _name = idx == -1 ? qname : qname.substring(idx + 1);
    }

    /**
     * The name without any namespace prefix.
     */
    public String name() {
      return (_name);
    }

    /**
     * The name as written, prefix:name when there is a prefix.
     */
    public String qname() {
      return (_qname);
    }

    public String value() {
      return (_value);
    }

    public Object nativeValue() {
      return (_nativeValue);
    }

    public Element parent() {
      return (_parent);
    }

    /**
     * The path of this node from the root of its tree, e.g. "a/b/@c".
     */
    public String path() {
      String step = (this instanceof Attribute) ? "@" + _qname : _qname;
      if (_parent == null) {
        return (step);
      }
      return (_parent.path() + "/" + step);
    }

    /**
     * A node is read only while it belongs to a tree that was marked read only (setReadOnly): such
     * trees are shared, so they are copied before being changed or added elsewhere.
     */
    public boolean readOnly() {
      if (_parent == null) {
        return ((this instanceof Element) && ((Element) this)._readOnly);
      }
      return (_parent.readOnly());
    }

    public boolean hasValue() {
      return (_value != null);
    }

    public void setValue(String value) {
      _value = value;
      _nativeValue = null;
    }

    /**
     * Keeps the typed value and its text form: dates as DateType writes them.
     */
    public void setValue(Object value) {
      if (value == null || value instanceof String) {
        setValue((String) value);
        return;
      }
      if (value instanceof Date && !(value instanceof FormattedDate)) {
        _value = DateType.dateTimeAsString((Date) value);
      } else {
        _value = value.toString();
      }
      _nativeValue = value;
    }

    void setName(String name) {
      setQName(name);
    }

    void setParent(Element parent) {
      _parent = parent;
    }

    @Override
    public String toString() {
      return (_qname + "=" + _value);
    }
  }

  /**
   * An attribute of an element.
   */
  public static class Attribute extends Node {

    public Attribute(String name, String value) {
      super(name, value);
    }

    public Attribute(String name, Object value) {
      super(name, value);
    }

    /**
     * The value formatted by the definition's type when the attribute holds a typed value.
     */
    public String valueUsingDefinition(XmlDocDefinition.Attribute ad) throws Throwable {
      return (formatted(this, ad == null ? null : ad.formatValue(nativeValue())));
    }
  }

  private static String formatted(Node n, Object fv) {
    if (n.nativeValue() == null || fv == null) {
      return (n.value());
    }
    return (fv.toString());
  }

  /**
   * An element: attributes, child elements and a value.
   */
  public static class Element extends Node implements ContainerOfValues<String> {
    private List<Attribute> _attrs;
    private List<Element> _elements;
    private boolean _readOnly;

    public Element(String name) {
      super(name, (String) null);
    }

    public Element(String name, String value) {
      super(name, value);
    }

    public Element(String name, Object value) {
      super(name, value);
    }

    @Override
    public void setName(String name) {
      super.setName(name);
    }

    public void setReadOnly(boolean readOnly) {
      _readOnly = readOnly;
    }

    public boolean nameEquals(String qname) {
      return (qname().equals(qname));
    }

    /**
     * The name with the attributes as predicates, e.g. a[@id='1'], for messages.
     */
    public String attributedName() {
      return (attributed(name()));
    }

    public String attributedQName() {
      return (attributed(qname()));
    }

    private String attributed(String n) {
      if (_attrs == null) {
        return (n);
      }
      StringBuilder sb = new StringBuilder(n);
      sb.append('[');
      for (int i = 0; i < _attrs.size(); i++) {
        Attribute a = _attrs.get(i);
        if (i > 0) {
          sb.append(" and ");
        }
        sb.append('@').append(a.qname()).append("='").append(a.value()).append('\'');
      }
      sb.append(']');
      return (sb.toString());
    }

    /**
     * An element is incomplete when it holds neither a value, attributes nor sub-elements: a
     * placeholder whose content was left out.
     */
    public boolean incomplete() {
      return (value() == null && _attrs == null && _elements == null);
    }

    // ---------------------------------------------------------------- attributes

    public void add(Attribute a) {
      if (_attrs == null) {
        _attrs = new ArrayList<Attribute>(4);
      }
      a.setParent(this);
      _attrs.add(a);
    }

    public void addAllAttributes(List<Attribute> attrs) {
      if (attrs == null) {
        return;
      }
      for (Attribute a : attrs) {
        add(a);
      }
    }

    /**
     * The attribute of that name: qualified (prefix:name) or, without a prefix, the local name.
     */
    public Attribute attribute(String name) {
      if (_attrs == null) {
        return (null);
      }
      boolean qualified = name.indexOf(':') != -1;
      for (Attribute a : _attrs) {
        if (qualified ? a.qname().equals(name) : a.name().equals(name)) {
          return (a);
        }
      }
      return (null);
    }

    public List<Attribute> attributes() {
      return (_attrs);
    }

    /**
     * The attributes as name, value pairs.
     */
    public String[] attributeArray() {
      if (_attrs == null) {
        return (null);
      }
      String[] as = new String[_attrs.size() * 2];
      for (int i = 0; i < _attrs.size(); i++) {
        as[i * 2] = _attrs.get(i).qname();
        as[i * 2 + 1] = _attrs.get(i).value();
      }
      return (as);
    }

    /**
     * Name, value pairs for the attributes the definition gives a value to and this element
     * lacks; null when there are none.
     */
    public String[] attributesForDefinition(XmlDocDefinition.Element ed) throws Throwable {
      if (ed == null || ed.attributes() == null) {
        return (null);
      }
      List<String> as = null;
      for (XmlDocDefinition.Attribute ad : ed.attributes()) {
        if (ad.value() == null || ad.value().value() == null || attribute(ad.name()) != null) {
          continue;
        }
        if (as == null) {
          as = new ArrayList<String>();
        }
        as.add(ad.name());
        as.add(ad.value().value());
      }
      return (as == null ? null : as.toArray(new String[as.size()]));
    }

    /**
     * The value formatted by the definition's type when the element holds a typed value.
     */
    public String valueUsingDefinition(XmlDocDefinition.Element ed) throws Throwable {
      return (formatted(this, ed == null ? null : ed.formatValue(nativeValue())));
    }

    public void appendValue(String value) {
      if (value == null) {
        return;
      }
      setValue(value() == null ? value : value() + value);
    }

    // ---------------------------------------------------------------- elements

    public void add(Element e) {
      if (_elements == null) {
        _elements = new ArrayList<Element>();
      }
      e.setParent(this);
      _elements.add(e);
    }

    public void addAll(Collection<Element> es) {
      if (es == null) {
        return;
      }
      for (Element e : es) {
        add(e);
      }
    }

    /**
     * Adds (copies of) the child elements of the given element.
     */
    public void addAll(Element pe) {
      if (pe == null || pe.elements() == null) {
        return;
      }
      for (Element e : pe.elements()) {
        add(e.copy());
      }
    }

    /**
     * Removes the element from this element or from below it.
     */
    public boolean remove(Element e) {
      if (_elements == null) {
        return (false);
      }
      for (int i = 0; i < _elements.size(); i++) {
        if (_elements.get(i) == e) {
          _elements.remove(i);
          if (_elements.isEmpty()) {
            _elements = null;
          }
          e.setParent(null);
          return (true);
        }
      }
      for (Element se : _elements) {
        if (se.remove(e)) {
          return (true);
        }
      }
      return (false);
    }

    public List<Element> elements() {
      return (_elements);
    }

    public boolean hasSubElements() {
      return (_elements != null && !_elements.isEmpty());
    }

    public int nbElements() {
      return (_elements == null ? 0 : _elements.size());
    }

    public Element elementAt(int idx) {
      return (_elements.get(idx));
    }

    /**
     * The child element that corresponds to the given one: the first of the same name with the
     * same value, else the first of the same name.
     */
    public Element elementMatching(Element e) {
      if (_elements == null) {
        return (null);
      }
      Element first = null;
      for (Element se : _elements) {
        if (!se.qname().equals(e.qname())) {
          continue;
        }
        if (se.value() == null ? e.value() == null : se.value().equals(e.value())) {
          return (se);
        }
        if (first == null) {
          first = se;
        }
      }
      return (first);
    }

    /**
     * The nth (from 0) child element with the same name as the given one.
     */
    public Element elementMatching(Element e, Integer nth) {
      if (_elements == null) {
        return (null);
      }
      int n = nth == null ? 0 : nth;
      for (Element se : _elements) {
        if (se.qname().equals(e.qname()) && n-- == 0) {
          return (se);
        }
      }
      return (null);
    }

    /**
     * The values of all the leaf nodes below this element.
     */
    @Override
    public Collection<String> containedValues() {
      List<String> vs = new ArrayList<String>();
      containedValues(vs);
      return (vs);
    }

    private void containedValues(List<String> vs) {
      if (_elements == null) {
        if (value() != null) {
          vs.add(value());
        }
        return;
      }
      for (Element e : _elements) {
        e.containedValues(vs);
      }
    }

    @Override
    public boolean containsValue(Object v) {
      return (containedValues().contains(v));
    }

    /**
     * A deep copy, not read only.
     */
    public Element copy() {
      Element c = new Element(qname(), (String) null);
      if (nativeValue() != null) {
        c.setValue(nativeValue());
      } else {
        c.setValue(value());
      }
      if (_attrs != null) {
        for (Attribute a : _attrs) {
          c.add(a.nativeValue() != null ? new Attribute(a.qname(), a.nativeValue()) : new Attribute(a.qname(), a.value()));
        }
      }
      if (_elements != null) {
        for (Element e : _elements) {
          c.add(e.copy());
        }
      }
      return (c);
    }

    /**
     * Pushes this element, visits each attribute and child element (descending into each child),
     * then pops. Returns false when the visitor stopped.
     */
    public boolean visit(ScopedNodeVisitor v) throws Throwable {
      v.push(this);
      if (_attrs != null) {
        for (int i = 0; i < _attrs.size(); i++) {
          if (!v.visit(_attrs.get(i))) {
            return (false);
          }
        }
      }
      if (_elements != null) {
        for (int i = 0; i < _elements.size(); i++) {
          Element se = _elements.get(i);
          if (!v.visit(se)) {
            return (false);
          }
          if (!se.visit(v)) {
            return (false);
          }
        }
      }
      v.pop(this);
      return (true);
    }

    // ---------------------------------------------------------------- paths

    public Node node(String xpath) throws Throwable {
      return (XPath.compile(xpath).node(this));
    }

    @SuppressWarnings("unchecked")
    public List<Node> nodes(String xpath) throws Throwable {
      return (XPath.compile(xpath).nodes(this));
    }

    public String value(String xpath) throws Throwable {
      return (XPath.compile(xpath).value(this));
    }

    /**
     * The values of every node on the path, in document order; null when there are none.
     */
    public Collection<String> values(String xpath) throws Throwable {
      return (XPath.compile(xpath).values(this, false));
    }

    public Element element(String xpath) throws Throwable {
      Node n = node(xpath);
      return (n instanceof Element ? (Element) n : null);
    }

    /**
     * The elements on the path; null when there are none.
     */
    public List<Element> elements(String xpath) throws Throwable {
      List<Node> ns = nodes(xpath);
      if (ns == null) {
        return (null);
      }
      List<Element> es = new ArrayList<Element>(ns.size());
      for (Node n : ns) {
        if (n instanceof Element) {
          es.add((Element) n);
        }
      }
      return (es.isEmpty() ? null : es);
    }

    /**
     * The elements on the path, each transformed; null when there are none.
     */
    public <T> List<T> elements(String xpath, Transformer<Element, T> t) throws Throwable {
      List<Element> es = elements(xpath);
      if (es == null) {
        return (null);
      }
      List<T> ts = new ArrayList<T>(es.size());
      for (Element e : es) {
        ts.add(t.transform(e));
      }
      return (ts);
    }

    public int count(String xpath) throws Throwable {
      List<Node> ns = nodes(xpath);
      return (ns == null ? 0 : ns.size());
    }

    public String stringValue(String xpath) throws Throwable {
      return (value(xpath));
    }

    public String stringValue(String xpath, String dflt) throws Throwable {
      String v = value(xpath);
      return (v == null ? dflt : v);
    }

    /**
     * The typed getters without a default read a missing value as the data types do: false for
     * a boolean, an error for a number.
     */
    public boolean booleanValue(String xpath) throws Throwable {
      return (BooleanType.booleanValue(value(xpath)));
    }

    public boolean booleanValue(String xpath, boolean dflt) throws Throwable {
      return (BooleanType.booleanValue(value(xpath), dflt));
    }

    public int intValue() throws Throwable {
      return (IntegerType.intValue(value()));
    }

    public int intValue(String xpath) throws Throwable {
      return (IntegerType.intValue(value(xpath)));
    }

    public int intValue(String xpath, int dflt) throws Throwable {
      return (IntegerType.intValue(value(xpath), dflt));
    }

    public int intValue(String xpath, int dflt, int radix) throws Throwable {
      return (IntegerType.intValue(value(xpath), dflt, radix));
    }

    public long longValue(String xpath) throws Throwable {
      return (LongType.longValue(value(xpath)));
    }

    public long longValue(String xpath, long dflt) throws Throwable {
      return (LongType.longValue(value(xpath), dflt));
    }

    public Long longValue(String xpath, Long dflt) throws Throwable {
      String v = value(xpath);
      return (v == null ? dflt : Long.valueOf(LongType.longValue(v)));
    }

    public long longValue(String xpath, long dflt, int radix) throws Throwable {
      return (LongType.longValue(value(xpath), dflt, radix));
    }

    public float floatValue(String xpath, float dflt) throws Throwable {
      String v = value(xpath);
      return (v == null ? dflt : Float.parseFloat(v.trim()));
    }

    public double doubleValue(String xpath, double dflt) throws Throwable {
      String v = value(xpath);
      return (v == null ? dflt : Double.parseDouble(v.trim()));
    }

    public Date dateValue(String xpath) throws Throwable {
      String v = value(xpath);
      return (v == null ? null : DateType.dateValue(v));
    }

    // ---------------------------------------------------------------- text

    /**
     * The element as XML text.
     */
    @Override
    public String toString() {
      return (toString(false));
    }

    /**
     * The element as XML text, with a line per element when pretty.
     */
    public String toString(boolean pretty) {
      try {
        XmlStringWriter w = new XmlStringWriter();
        w.setAddCarriageReturnAfterElement(pretty);
        w.add(this, true);
        return (w.document());
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }
    }
  }

  // ------------------------------------------------------------------ document

  private Element _root;
  private boolean _ignoreWhiteSpace;

  public XmlDoc() {
    _root = null;
    _ignoreWhiteSpace = false;
  }

  public static String defaultXmlVersion() {
    return (XmlSafe.DEFAULT_XML_VERSION);
  }

  /**
   * Whether documents may be written as XML 1.1: only when that is the default version.
   */
  public static boolean supportXmlVersion11() {
    return (defaultXmlVersion().compareTo("1.1") >= 0);
  }

  /**
   * When set, values are trimmed of leading and trailing white space. Either way, white space
   * between the sub-elements of an element is not kept as its value.
   */
  public void setIgnoreWhiteSpace(boolean ignore) {
    _ignoreWhiteSpace = ignore;
  }

  public Element root() {
    return (_root);
  }

  public Element parse(Reader r) throws Throwable {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[8192];
    int n;
    while ((n = r.read(buf)) != -1) {
      sb.append(buf, 0, n);
    }
    return (parse(sb.toString()));
  }

  public Element parse(InputStream in, int encoding) throws Throwable {
    String cs;
    switch (encoding) {
    case ENCODING_UTF8:
      cs = "UTF-8";
      break;
    case ENCODING_ISO_8859_1:
      cs = "ISO-8859-1";
      break;
    default:
      throw new Exception("Unknown XML document encoding: " + encoding);
    }
    return (parse(new InputStreamReader(in, cs)));
  }

  /**
   * Parses the text into a tree and returns (and keeps) its root element.
   */
  public Element parse(String xml) throws Throwable {
    Builder b = new Builder();
    try {
      new XmlParser().parse(xml, b);
    } catch (XmlParser.ExInvalidCharacter | XmlParser.ExInvalidEndElement | XmlParser.ExUnexpectedEndOfDocument ex) {
      ExParseError pe = new ExParseError(ex.getMessage(), ex);
      pe.setLocation(location(xml, XmlParser.position(ex, xml)));
      throw pe;
    }
    _root = b.root();
    return (_root);
  }

  /**
   * "line L, column C" of a character index in the text.
   */
  private static String location(String xml, int pos) {
    int line = 1;
    int col = 1;
    for (int i = 0; i < pos && i < xml.length(); i++) {
      if (xml.charAt(i) == '\n') {
        line++;
        col = 1;
      } else {
        col++;
      }
    }
    return ("line " + line + ", column " + col);
  }

  /**
   * Drives an XmlDocMaker from the parser's callbacks.
   */
  private class Builder implements XmlParser.Visitor {
    private XmlDocMaker _dm = new XmlDocMaker();

    public Element root() {
      return (_dm.root());
    }

    @Override
    public boolean pushBegin(String element, int level) throws Throwable {
      _dm.push(element);
      return (true);
    }

    @Override
    public boolean attribute(String name, String value) throws Throwable {
      _dm.current().add(new Attribute(name, value));
      return (true);
    }

    @Override
    public boolean pushEnd(String element, int level) throws Throwable {
      return (true);
    }

    @Override
    public boolean value(String value) throws Throwable {
      _dm.appValue(value);
      return (true);
    }

    @Override
    public boolean pop(String element, int level) throws Throwable {
      Element e = _dm.current();
      String v = e.value();
      if (v != null) {
        if (_ignoreWhiteSpace) {
          v = v.trim();
        }
        if (v.trim().length() == 0 && (_ignoreWhiteSpace || e.hasSubElements())) {
          v = null;
        }
        e.setValue(v);
      }
      _dm.pop();
      return (true);
    }

    @Override
    public boolean pushAndPop(String element, int level) throws Throwable {
      _dm.push(element);
      _dm.pop();
      return (true);
    }
  }
}
