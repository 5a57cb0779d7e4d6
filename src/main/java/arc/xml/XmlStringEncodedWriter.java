package arc.xml;

import arc.dtype.DateType;
import arc.dtype.FormattedDate;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
  * An implementation of an XmlWriter for simple text documents. Documents are
  * written through appendToDoc, which subclasses implement.
  *
  * <p> The writing of a complete XmlDoc.Element can be represented as a tree of 
  * push/value/pop operations. Leaf nodes are elements represented by just
  * value operations.  In this scheme add operations are simple a short
  * hand way for a value operation wrapped in a push/pop.
  *
  * <p> As each element is written a check is performed to determine if an xml
  * namespace declaration is required.  If the namespace is declared in an
  * ancestor or in the current element then an additional declaration is not
  * added.
  *
  * <p> A sub-element cannot declare a prefix that is then used in a sibling
  * node, so care has to be taken not to create invalid output. Note that it is
  * ok to create a child element with a namespace prefix that has already been
  * declared in an ancestor.
  *
  * @see arc.xml.XmlWriter         
  * @see arc.xml.XmlDoc
  */
public abstract class XmlStringEncodedWriter extends XmlWriter implements XmlSafe.Document {
  /**
    * Utf encoding string representation 
    */
  public final static String UTF_8 = "UTF-8";

  /**
   * Always returns UTF_8; nothing in this class depends on it.
   */
  public static String defaultEncoding() { return UTF_8; }

  /**
   * An xml element/document writer.
   *
   * @param encoding Any <a href="http://www.iana.org/assignments/character-sets">IANA character set</a>
   */
  public XmlStringEncodedWriter(String encoding) {
    _encoding = encoding;
    _mark = 0;
    _addCR = false;
  }
  
  /** Returns the encoding specified on the constructor.
    */
  public String encoding() { return _encoding; }

  /** Sets the document version and appends a standard xml document header.
   *
   * @see #insertXmlHeader(String,String)
   */
  @Override
  public void insertXmlHeader(String version) throws Throwable {
    // A null version falls back to the XmlDoc default. setVersion runs before the header is
    // written so that later appendSafeValue calls filter characters by this same version.
    if (version == null) {
      version = XmlDoc.defaultXmlVersion();
    }
    setVersion(version);
    insertXmlHeader(version,_encoding);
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
    
  /** Appends a standard xml document header.
   *
   * @param version The document version string
   * @param encoding Any <a href="http://www.iana.org/assignments/character-sets"> IANA character set</a>
   */
  private void insertXmlHeader(String version,String encoding) throws Throwable {
    // The version and encoding are inserted into the declaration exactly as given.
    appendToDoc("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\" ?>\n");
  }
 
  /**
   * Inserts a standard xml stylesheet instruction at the current location.
   */
  public void insertStylesheetHeader(String uri) throws Throwable {
    // A null uri writes nothing.
    if (uri != null) {
      appendToDoc("<?xml-stylesheet type=\"text/xsl\" href=\"" + uri + "\" ?>\n");
    }    
  }
  
  /** Output an xml node and contents.
    *
    * @param e The node to output
    * @param self Specifies whether the entire element and attributes are to be written, or just the child elements
    */
  @Override
  public void add(XmlDoc.Element e,boolean self) throws Throwable {
    add(e,null,self);
  }

  /** Output an xml node and contents, adding the attributes derived from the definition element.
   *
   * @param e The node to output
   * @param ed The definition node, may be null
   * @param self Specifies whether the entire element and attributes are to be written, or just the child elements
   * @see arc.xml.XmlDocDefinition.Attribute
   */
  @Override
  public void add(XmlDoc.Element e,XmlDocDefinition.Element ed,boolean self) throws Throwable {
    add(e,ed,self,null);
  }

  /** Output an xml node and contents, adding the attributes derived from the definition element.
   *
   * @param e The node to output
   * @param ed The definition node, may be null
   * @param self Specifies whether the entire element and attributes are to be written, or just the child elements
   * @param vm A value mask that can be used instead of using the default value stored in the document element.
   * @see arc.xml.XmlDocDefinition.Attribute
   * @see #add(arc.xml.XmlDoc.Element,arc.xml.XmlDocDefinition.Element,boolean)
   */
  @Override
  public void add(XmlDoc.Element e,XmlDocDefinition.Element ed,boolean self,XmlValueMask vm) throws Throwable {
    // The value and definition-derived attributes are resolved up front, because the value decides
    // whether the start tag is self-closed.
    String ev = e.valueUsingDefinition(ed);
    String[] attrs = e.attributesForDefinition(ed);

    // Only an element with no children and a null value is written as "<x/>". An empty string
    // value still gets "<x></x>".
    boolean needTerminator = true;
    if ((e.elements() == null) && (ev == null)) {
      needTerminator = false;
    }
    // pe stays null when self is false. Children are then written at the current stack level, with
    // no start tag, end tag or stack push for e itself.
    Element pe = null;
    if (self) {
      appendToDoc("<");
      String element = e.qname();
      appendToDoc(element);
      // The Element is built from e's own attribute list. An "xmlns:p" attribute on e therefore
      // suppresses the generated declaration for prefix p, and that attribute is still written
      // below.
      pe = new Element(element,e.attributes());
      // The declaration must be appended after the name and before any attribute, while the start
      // tag is still open.
      addNamespaceDecl(pe);

      if (e.attributes() != null) {
        for(XmlDoc.Attribute a : e.attributes()) {
          appendToDoc(" ");
          appendToDoc(a.qname());
          appendToDoc("=\"");
          XmlDocDefinition.Attribute ad = (ed == null ? null : ed.attribute(a.name()));
          // When a mask is given it supplies every attribute value, even when no attribute
          // definition exists.
          String v = (vm == null ? a.valueUsingDefinition(ad) : vm.stringValue(a,ad));
          appendSafeValue(v);
          appendToDoc("\"");
        }
      }

      // attrs holds name/value pairs at even/odd indexes, so its length must be even. Pairs with a
      // null value are left out.
      if (attrs != null) {
        for(int i = 0; i < attrs.length; i += 2) {
          if (attrs[i + 1] != null) {
            appendToDoc(" ");
            appendToDoc(attrs[i]);
            appendToDoc("=\"");
            appendSafeValue(attrs[i + 1]);
            appendToDoc("\"");
          }
        }
      }

      if (needTerminator) {
        appendToDoc(">");
        // The element's text goes through setValue, so unsafe characters are filtered and the
        // CR-mode newline trimming applies.
        String v = (vm == null ? ev : vm.stringValue(e,ed));
        setValue(v);
      } else {
        appendToDoc("/>");
      }
    }
    if (e.elements() != null) {
      // A newline follows the start tag only when children will be written on the following lines.
      if (self && addCarriageReturnAfterElement()) {
        appendToDoc("\n");
      }
      // pe is on the stack only while the children are written. This lets their namespace checks
      // see this element's prefix and declarations, and the scope ends with the subtree.
      if (pe != null) {
        _elements.push(pe);
      }
      Iterator it = e.elements().iterator();
      while(it.hasNext()) {
        XmlDoc.Element se = (XmlDoc.Element)it.next();
        XmlDocDefinition.Element sed = (ed == null ? null : ed.element(se.name()));
        // Children are always written whole. Each gets the child definition matching its name, and
        // the same mask.
        add(se,sed,true,vm);
      }
      if (pe != null) {
        _elements.pop();
      }
    }
    // The end tag is written only when the start tag was not self-closed.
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
    // A push always ends with a newline when CR mode is on.
    pushMaybeCarriageReturn(element,attributes,true);
  }

  /**
   * Names are written raw and values are passed through safe processing. Pairs with a null value
   * are skipped, and the array must have even length.
   */
  private void addElementAttributes(String[] attributes) throws Throwable {
    if (attributes != null) {
      for(int i = 0; i < attributes.length; i += 2) {
        if (attributes[i + 1] != null) {
          appendToDoc(" ");
          appendToDoc(attributes[i]);
          appendToDoc("=\"");
          appendSafeValue(attributes[i + 1]);
          appendToDoc("\"");
        }
      }
    }
  }
  
  /** Push an xml element optionally clossing the
    * element with a carriage return.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
    * Only attributes with a non null value will be written
    *
    * @param element The name of the element
    * @param attributes A list of element attributes
    * @see #pop
    */
  private void pushMaybeCarriageReturn(String element,String[] attributes,boolean cr) throws Throwable {
    // The namespace check runs before the push. Pushing first would make the element find its own
    // prefix on the stack and never declare it.
    Element e = new Element(element,attributes);
    appendToDoc("<");
      appendToDoc(e.name());
      // The declaration goes inside the start tag, before the attributes.
      addNamespaceDecl(e);
      _elements.push(e);
      addElementAttributes(attributes);
    appendToDoc(">");
    if (cr && addCarriageReturnAfterElement()) {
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
    // No attributes are passed, so any prefix is declared here unless an open element already uses
    // or declares it.
    appendToDoc("<");
      appendToDoc(element);
      addNamespaceDecl(new Element(element,null));
    appendToDoc("/>");
  }
  
  /**
   * Only the text before the first colon is the prefix: "a:b:c" gives "a", and "x" gives null.
   */
  private static String prefixFor(String name) {
    int idx = name.indexOf(':');
    if (idx == -1) {
      return null;
    }
    String prefix = name.substring(0,idx);
    return prefix;
  }
    
  /**
   * Every open element counts, from the root down. The prefix is in scope if an open element's
   * name carries it or an open element declares "xmlns:" plus the prefix.
   */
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
  
  /**
   * An unprefixed name counts as declared, so nothing is written for it. For "d:item" with no open
   * element using d, " xmlns:d=" is appended with the value from resolvePrefixMapping.
   */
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

  /** Add an xml boolean node with a add tag and no children.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
    * @param element The name of the element
    * @param attributes A list of element attributes
    */
   @Override
   public void add(String element,String[] attributes) throws Throwable {
    add(element,attributes,null);
  }
 
  /** Add an xml node with an optional value and no children.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
    * @param element The name of the element
    * @param attributes A list of element attributes
    * @param value The value of the element
    */
   @Override
   public void add(String element,String[] attributes,String value) throws Throwable {
    // A null value gives a self-closing tag. Otherwise the start tag, value and end tag are
    // written with no newline between them.
    if (value == null) {
      Element e = new Element(element,attributes);
      appendToDoc("<");
        appendToDoc(e.name());
        addNamespaceDecl(e);
        addElementAttributes(attributes);
      appendToDoc("/>");
    } else {
      // The element is pushed only for the length of this call and popped again below.
      pushMaybeCarriageReturn(element,attributes,false);
        setValue(value);
      popMaybeCarriageReturn(false);
    }
    if (addCarriageReturnAfterElement()) {
      // Avoids a second newline when the value already ends with one.
      if ((value == null) || !value.endsWith("\n")) {
        appendToDoc("\n");
      }
    }
  }

   
  /** Add an xml node with an optional value and no children.
    *
    * Note that element names can contain a namespace prefix.  If the name 
    * is of the form xxx:yyyy there will be an generated namespace declaration 
    * of the form xmlns:xxx generated in the output doc
    *
    * @param element The name of the element
    * @param attributes A list of element attributes
    * @param value The value of the element
    */
   @Override
   public void add(String element,String[] attributes,Object value) throws Throwable {
    // A FormattedDate is written with its own string form; other Dates are formatted by DateType.
    if (value instanceof FormattedDate) {
      add(element,attributes,value.toString());
    } else if (value instanceof Date) {
      add(element,attributes,DateType.dateTimeAsString((Date)value));
    } else if (value == null) {
      // The cast selects the String overload, which writes a self-closing element.
      add(element,attributes,(String)null);
    } else {
      add(element,attributes,value.toString());
    }
  }
  
  /** Append a value to the current output buffer, eliminating any
    * characters not compliant with the document version safety definitions
    *
    * @param value The string value
    */
  public void appendSafeValue(String value) throws Throwable {
    // Which characters are removed depends on version(), set for example by insertXmlHeader.
    XmlSafe.process(version(),value,this);
  }
  
  /** Implements {@link XmlSafe.Document#appendProcessedValue} to
    * allow document safe string values to be appended to the buffer.
    *
    * @param value The safe string value.
    */
  @Override
  public void appendProcessedValue(String value) throws Throwable {
    // Callback for XmlSafe.process. It receives pieces that have already been processed, so they
    // are appended unchanged.
    appendToDoc(value);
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
    // A null value writes nothing. In CR mode a newline already follows the start tag, so a lone
    // "\n" is dropped and one leading newline is removed: "\nabc" becomes "abc".
    if (value != null) {
      if (addCarriageReturnAfterElement()) {
        if (value.equals("\n")) {
          return;
        } else if (value.startsWith("\n")) {
          value = value.substring(1);
        }
      }    
      if (removeUnsafe) {
        appendSafeValue(value);
      } else {
        appendToDoc(value);
      }
    }
  }
  
  /** Append a raw value to the cuurent entry without any processing.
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
    popMaybeCarriageReturn(true);
  }
  
  private void popMaybeCarriageReturn(boolean cr) throws Throwable {
    // Popping with no open element throws EmptyStackException. The end tag reuses the name
    // recorded at push time.
    Element e = _elements.pop();
    appendToDoc("</");
      appendToDoc(e.name());
    appendToDoc(">");
    if (cr && addCarriageReturnAfterElement()) {
      appendToDoc("\n");
    }
  }
  
  /** Remove everything from the stack.
    */
  @Override
  public void popAll() throws Throwable {
    // Closes the open elements from the innermost outward.
    while(!_elements.empty()) {
      pop();
    }
  }

  /** Clears the contexts of the document.
   */
  @Override
  public void clear() throws Throwable {
    super.clear();
    _elements.clear();
    _mark = 0;
  }
  
  /** Defines a mark to set/reset any changes that are stored in this writer.
    */
  @Override
  public void mark() {
    // Only the stack depth is recorded here. There is a single mark, and each call replaces it.
    _mark = _elements.size();
  }
    
  /** Reset the the last mark.  By default the last mark is empty.
    */
  @Override
  public void resetToMark() {
    // Elements opened since the mark are dropped without writing end tags.
    while(_elements.size() > _mark) {
      _elements.pop();
    }
  }

  /**
   * Adds the string to the XML document
   * @param s the string to add
   */
   protected abstract void appendToDoc(String s) throws Throwable;

  /**
   * {@inheritDoc}
   *
   * @return "text/xml";
   */
  @Override
  public String streamMimeType() { return "text/xml"; }

  /**
   * An open element: its name, its prefix (null if none), and its attributes, held either as a
   * String[] of name/value pairs or as a List of XmlDoc.Attribute.
   */
  private static class Element {
    public Element(String name,Object attrs) {
      _ns = prefixFor(name);
      _name = name;
      _attrs = attrs;
    }

    public String namespace() { return _ns; }
    public String name() { return _name; }

    /**
     * No prefix means no declaration is needed, so this reports true.
     */
    public boolean declaresNamespace() {
      if (_ns == null) {
        return true;
      }
      return declaresNamespace(_ns);
    }

    /**
     * Only an exact "xmlns:" plus ns matches, so a default "xmlns" attribute never counts. Any
     * non-null attrs that is not a String[] is treated as a List.
     */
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

  /**
   * Open elements, used both for namespace scope and for writing end tags.
   */
  private Stack<Element> _elements = new Stack<Element>();
  private String _encoding;
  private int _mark;
  private boolean _addCR;
}
