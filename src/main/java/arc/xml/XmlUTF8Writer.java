package arc.xml;

import arc.streams.LongInputStream;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * An implementation of an XmlWriter that writes directly to an XmlOutput.
 *
 * <p> The writing of a complete XmlDoc.Element can be represented as a tree of 
 * push/add/pop operations. Leaf nodes are element represented by just
 * value operations.  In this scheme add operations are simple a short
 * hand way for a value operation wrapped in a push/pop.
 *
 * <p> As each element is written a check is performed to determine if an xml
 * namespace declaration is required.  If the namespace is declared in an
 * ancestor or in the current element then an additional declaration is not
 * added.
 *
 * @see arc.xml.XmlWriter         
 * @see arc.xml.XmlDoc
 * @see arc.xml.XmlOutput
 */
public class XmlUTF8Writer extends XmlWriter implements XmlSafe.Document {
  /**
   * An XML document output to the specified target location.
   *
   * @param out Where the document is to be output.
   */
  public XmlUTF8Writer(XmlOutput out) {
    _document = out;
    _mark = 0;
    _addCR = false;
  }

  /**
   * Closes this writer and the underlying output.
   *
   * @see arc.xml.XmlOutput#close
   */
  @Override
  public void close() throws Throwable {
    // The writer's own close runs before the output is closed.
    super.close();
    _document.close();
  }
    
  /**
   * Adds a standard xml document header at the current location.
   *
   * <p>The default header is the equivalent of the following header string.
   * <br>&nbsp;&nbsp;&lt;?xml&nbsp;version&nbsp;=&nbsp;"1.0"&nbsp;encoding="utf-8"&nbsp;?&gt;
   */
  @Override
  public void insertXmlHeader() throws Throwable {
    // The header is fixed. Unlike insertXmlHeader(String), this does not call setVersion.
    appendToDoc("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
  }
 
  /**
   * Inserts a standard xml stylesheet instruction at the current location.
   */
  public void insertStylesheetHeader(String uri) throws Throwable {
    if (uri != null) {
      appendToDoc("<?xml-stylesheet type=\"text/xsl\" href=\"" + uri + "\" ?>\n");
    }
  }

  /** Determines whether a carriage return is automatically added after an
    * element has been generated.
    *
    * The default is false.
    */
  public boolean addCarriageReturnAfterElement() { return _addCR; }
  
  /** Specifies whether a carriage return is to be automatically added when
    * elements are generated.
    */
  public void setAddCarriageReturnAfterElement(boolean add) {
    _addCR = add;
  }
    
  /** Output an xml node and contents.
    *
    * @param e The node to output
    * @param self Specifies whether the entire element and attributes are to be written, or just the child elements
    */
  @Override
  public void add(XmlDoc.Element e,boolean self) throws Throwable {
    boolean needTerminator = true;
    // Uses the raw value with no definition or mask. Only a null value with no children
    // self-closes.
    if ((e.elements() == null) && (e.value() == null)) {
      needTerminator = false;
    }
    Element pe = null;
    if (self) {
      appendToDoc("<");
      appendToDoc(e.qname());
      // An "xmlns:p" attribute on e suppresses the generated declaration for p.
      pe = new Element(e.qname(),e.attributes());
      addNamespaceDecl(pe);
      if (e.attributes() != null) {
        Iterator it = e.attributes().iterator();
        while(it.hasNext()) {
          XmlDoc.Attribute a = (XmlDoc.Attribute)it.next();
          appendToDoc(" ");
          appendToDoc(a.qname());
          appendToDoc("=\"");
          // A null attribute value is written as an empty string, as in a="".
          if (a.value() != null) {
            XmlSafe.process(version(),a.value(),this);
          }
          appendToDoc("\"");
        }
      }
      
      if (needTerminator) {
        appendToDoc(">");
        setValue(e.value());
      } else {
        appendToDoc("/>");
      }
    }
    if (e.elements() != null) {
      if (self && addCarriageReturnAfterElement()) {
        appendToDoc("\n");
      }
      // The scope rule is the same as in the string writer: pe is on the stack only while the
      // children are written.
      if (pe != null) {
        _elements.push(pe);
      }
      Iterator it = e.elements().iterator();
      while(it.hasNext()) {
        XmlDoc.Element se = (XmlDoc.Element)it.next();
        // Each child is written through the single-argument add.
        add(se);
      }
      if (pe != null) {
        _elements.pop();
      }
    }
    if (self && needTerminator) {
      appendToDoc("</");
      appendToDoc(e.qname());
      appendToDoc(">");
    }
    if (self && addCarriageReturnAfterElement()) {
      appendToDoc("\n");
    }
  }
  
  /** Add an xml start node with an array of attribute,value pairs.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
    * @param element The name of the element
    * @param attributes An array of attribute name,value pairs
    * @see #pop
    */
  @Override
  public void push(String element,String[] attributes) throws Throwable {
    // The namespace check runs before the push, so the element does not find its own prefix on the
    // stack.
    Element e = new Element(element,attributes);
    appendToDoc("<");
      appendToDoc(element);
      addNamespaceDecl(e);
      _elements.push(e);
      if (attributes != null) {
        for(int i = 0; i < attributes.length; i += 2) {
          if (attributes[i + 1] != null) {
            appendToDoc(" ");
            appendToDoc(attributes[i]);
            appendToDoc("=\"");
            XmlSafe.process(version(),attributes[i + 1],this);
            appendToDoc("\"");
          }
        }
      }
    appendToDoc(">");
    // A push always ends with a newline when CR mode is on.
    if (addCarriageReturnAfterElement()) {
      appendToDoc("\n");
    }
  }
  
  /** Add an xml boolean node with a add tag and no children.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
    * @param element The name of the element
    */
  @Override
  public void add(String element) throws Throwable {
    appendToDoc("<");
      appendToDoc(element);
      addNamespaceDecl(new Element(element,null));
    appendToDoc("/>");
  }
  
  private static String prefixFor(String name) {
    int idx = name.indexOf(':');
    if (idx == -1) {
      return null;
    }
    String prefix = name.substring(0,idx);
    return prefix;
  }
    
  private boolean nestedInsideNamespace(String ns) {
    for(int i=0;i < _elements.size();i++) {
      Element e = _elements.get(i);
      if ((e.namespace() != null) && e.namespace().equals(ns)) {
        return true;
      }
      if (e.declaresNamespace(ns)) {
        return true;
      }
    }
    return false;
  }
  
  private void addNamespaceDecl(Element e) throws Throwable {
    if (e.declaresNamespace()) {
      return;
    }
    if (nestedInsideNamespace(e.namespace())) {
      return;
    }
    String mapping = resolvePrefixMapping(e.namespace());
    appendToDoc(" xmlns:"); appendToDoc(e.namespace());
    appendToDoc("=\"");
      appendToDoc(mapping);
    appendToDoc("\"");
  }

  /** Add an xml node with a value and no children.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
   * @param element The name of the element
   * @param attributes A list of element attributes
   * @param value The value of the element
    *
   */
  @Override
  public void add(String element,String[] attributes,String value) throws Throwable {
    // The element is closed immediately. pop adds no trailing newline.
    push(element,attributes,value);
    pop();
  }
   
  /** Append a value to the current entry, eliminating any
    * characters not compliant with the document version safety definitions
    *
    * @param value The string value
    */
  @Override
  public void setValue(String value) throws Throwable {
    setValue(value,true);
  }

  /** Append a value to the current entry.
    *
    * @param value The string value
    * @param removeUnsafe true = eliminate any xml unsafe characters
    */
  @Override
  public void setValue(String value,boolean removeUnsafe) throws Throwable {
    // A null value writes nothing. Unlike the string writer, no CR-mode newline trimming is done
    // here.
    if (value != null) {
      if (removeUnsafe) {
        XmlSafe.process(version(),value,this);
      } else {
        appendToDoc(value);
      }
      
    }
  }

  /**
   * Callback for XmlSafe.process. It receives pieces that are already safe.
   */
  @Override
  public void appendProcessedValue(String value) throws Throwable {
    appendToDoc(value);
  }

  /** Append a raw value to the cuurent  entry without any processing.
    */
  @Override
  public void appValue(String value) throws Throwable {
    if (value != null) {
      appendToDoc(value);
    }
  }
  
  /** Ends the current xml element and closes the namespace if opened with
    * this element.
    */
  @Override
  public void pop() throws Throwable {
    // Popping with no open element throws EmptyStackException. No newline follows the end tag.
    Element e = _elements.pop();
    appendToDoc("</");
      appendToDoc(e.name());
    appendToDoc(">");
  }
  
  /** Remove everything from the stack.
   *
   * @see #pop
   */
  @Override
  public void popAll() throws Throwable {
    while(!_elements.empty()) {
      pop();
    }
  }
  
  /** Clears the underlying output and the element stack.
    */
  @Override
  public void clear() throws Throwable {
    // Clears both the output and the element stack and resets the mark.
    super.clear();
    _document.clear();
    _elements.clear();
    _mark = 0;
  }

  /** Returns the capacity of the underlying output.
    *
    * @see #ensureCapacity
    */
  public int capacity() throws Throwable { return _document.capacity(); }
  
  /** Ensure if possible that the underlying output has room for at least the 
    * specified capacity.
    *
    * @see #capacity
    */
  public void ensureCapacity(int capacity) throws Throwable {
    _document.ensureCapacity(capacity);
  }

  @Override
  public void setDiscard(boolean to) { _discard = to; }

  /** Defines a mark to set/reset any changes that are stored in this writer.
    */
  @Override
  public void mark() throws Throwable {
    // The mark covers both the stack depth and the output position. A later call replaces it.
    _mark = _elements.size();
    _document.mark();
  }

  /** Reset the the last mark.  By default the last mark is empty.
    */
  @Override
  public void resetToMark() throws Throwable {
    // The output is rewound first, then elements opened since the mark are dropped without end
    // tags.
    _document.resetToMark();
    while(_elements.size() > _mark) {
      _elements.pop();
    }
  }

  /**
   * Adds the string to the XML document
   * @param s the string to add
   */
   protected void appendToDoc(String s) throws Throwable {
    // In discard mode nothing reaches the output, but push and pop still update the element stack.
    if (_discard) {
      return;
    }
    _document.append(s);
  }
  
  /**
   * Returns the document as a LongInputStream
   */
  public LongInputStream stream() throws Throwable { return _document.stream(); }

  /**
   * {@inheritDoc}
   *
   * @return "text/xml";
   */
  @Override
  public String streamMimeType() { return "text/xml"; }

  /**
   * An open element: its name, its prefix (null if none), and its attributes as a String[] of
   * pairs or a List of XmlDoc.Attribute.
   */
  private static class Element {
    public Element(String name,Object attrs) {
      _ns = prefixFor(name);
      _name = name;
      _attrs = attrs;
    }

    public String namespace() { return _ns; }
    public String name() { return _name; }

    public boolean declaresNamespace() {
      if (_ns == null) {
        return true;
      }
      return declaresNamespace(_ns);
    }

    public boolean declaresNamespace(String ns) {
      int i;
      String name;

      if (_attrs == null) {
        return false;
      }
      if (_attrs instanceof String[]) {
        String[] as = (String[])_attrs;
        for(i = 0; i < as.length; i += 2) {
          name = as[i];
          if (name.startsWith("xmlns:") && name.equals("xmlns:" + ns)) {
            return true;
          }
        }
      } else {
        List<XmlDoc.Attribute> as = (List<XmlDoc.Attribute>)_attrs;
        for(i = 0; i < as.size(); i++) {
          XmlDoc.Attribute xa = as.get(i);
          name = xa.qname();
          if (name.startsWith("xmlns:") && name.equals("xmlns:" + ns)) {
            return true;
          }
        }
      }
      return false;
    }
    
    private String _ns;
    private String _name;
    private Object _attrs;
  }

  private boolean _discard = false;
  private Stack<Element> _elements = new Stack<Element>();
  private int _mark;

  private XmlOutput _document;
  private boolean _addCR;
}
