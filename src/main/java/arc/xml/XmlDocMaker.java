package arc.xml;

import arc.dtype.DateType;

import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

/**
 * A helper class to make Xml docs by pushing and popping elements and adding data.
 *
*/
public class XmlDocMaker {

  /**
   * Thrown when an element is added while there is no current element: after the no-argument
   * constructor before any push, or after clear().
   */
  public static class ExNoRootNode extends Exception {
    public ExNoRootNode() {
      super("Cannot add elements without an existing element already on the stack.");
    }
  }

  /**
   * Constructs a XmlDocMaker instance with the root node not set.
   */
  public XmlDocMaker() {
    // The stack stays empty and the root is null until the first push, which becomes the root.
    // Until then the add methods throw ExNoRootNode.
    _root = null;
  }

  /**
   * Constructs a XmlDocMaker instance.
   * @param name The name of the root node.
   */
  public XmlDocMaker(String name) {
    this(new XmlDoc.Element(name));
  }

  /**
   * The given element is both the root and the bottom of the stack, so later adds go beneath it.
   */
  public XmlDocMaker(XmlDoc.Element re) {
    _root = re;
    _nodes.push(_root);
  }

  /**
   * attrs holds alternating names and values, and pairs with a null value are skipped. An odd
   * length fails with ArrayIndexOutOfBoundsException, where push would throw an AssertionError.
   */
  public XmlDocMaker(String name, String[] attrs) {
    _root = new XmlDoc.Element(name);
    for (int i = 0; i < attrs.length; i+=2) {
      if (attrs[i+1] != null) {
        _root.add(new XmlDoc.Attribute(attrs[i], attrs[i+1]));
      }
    }
    _nodes.push(_root);
  }

  /**
   * Returns the root XmlDoc.Element node of this XmlDocMaker. If the node stack
   * is empty, the root item held in the member variable is returned. Otherwise,
   * the bottom item of the node stack is returned.
   *
   * @return XmlDoc.Element instance.
   */
  public XmlDoc.Element root() {
    // The bottom of the stack is always the root while the stack is not empty. After everything is
    // popped, the root is still returned from _root.
    return _nodes.isEmpty() ? _root : (XmlDoc.Element)_nodes.firstElement();
  }

  /**
   * Pushes a new element onto the element stack.
   *
   * @param name The name of the new XmlDoc.Element to add.
   *
   * @return The new XmlDoc.Element instance.
   **/
  public XmlDoc.Element push(String name) {
    return push(name, null);
  }

  /**
   * Pushes a new element onto the element stack and adds the indicated
   * attributes to the new element.
   *
   * @param name The name of the new XmlDoc.Element to add.
   * @param attributes Name-value pairs of attributes to add to the given XmlDoc.Element.
   *
   * @return The new XmlDoc.Element instance.
   **/
  public XmlDoc.Element push(String name, String[] attributes) {

    XmlDoc.Element ele = new XmlDoc.Element(name);

    // Attributes are name/value pairs. For example, {"id","7","type",null} yields only id="7",
    // because null values are dropped.
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i += 2) {
        String aname = attributes[i];
        if (i + 1 >= attributes.length) {
          throw new AssertionError("Missing attribute value for attribute name: " + aname);
        }
        String value = attributes[i + 1];
        if (value != null) {
          ele.add(new XmlDoc.Attribute(aname, value));
        }
      }
    }


    // The new element is attached to the current top before being pushed, so it becomes its child.
    // If everything was popped, it goes under the old root, and the check below then makes it the
    // new root.
    XmlDoc.Element c = current();
    if (c != null) {
      c.add(ele);
    }

    if (_nodes.isEmpty()) {
      _root = ele;
    }

    _nodes.push(ele);

    return ele;
  }


  /**
   * Pushes a new element onto the element stack and sets the value of the element.
   *
   * @param name The name of the new XmlDoc.Element to add.
   * @param attributes Name-value pairs of attributes to add to the given XmlDoc.Element.
   * @param value The value to add to the new node.
   *
   * @return The new XmlDoc.Element instance.
   */
  public XmlDoc.Element push(String name, String[] attributes, String value) {
    // The element stays on the stack after its value is set, so the caller must pop it.
    XmlDoc.Element ele = push(name, attributes);
    ele.setValue(value);
    return ele;
  }


  /**
   * Returns the current XmlDoc.Element. If the stack of nodes is
   * empty, the root element is returned, which may be null. This is
   * useful to store state information before pushing a node
   * into the stack temporarily.
   *
   * @return The current top XmlDoc.Element.
   **/
  public XmlDoc.Element current() {
    return _nodes.isEmpty() ? _root : (XmlDoc.Element)_nodes.peek();
  }


  /**
   * Adds the element to the current node of the document.
   *
   * @param element XmlDoc.Element to be added to current node.
   */
  public void add(XmlDoc.Element element) throws ExNoRootNode {
    add(element, true);
  }

  /**
   * Adds the element to the current node of the document. If the
   * second argument value is false, then only the children of the given Element
   * are added to the document.  Otherwise, the given Element and its children
   * are added to the document. Read-only elements are copied before being added.
   *
   * @param element XmlDoc.Element to be added to current node.
   * @param self Add the element if set to true; add the children of the
   * element if set to false.
   */
  public void add(XmlDoc.Element element, boolean self) throws ExNoRootNode {
    add(element, null, self, null);
  }

  /**
   * Adds the element to the current node of the document. If the
   * third argument value is false, then only the children of the given Element
   * are added to the document.  Otherwise, the given Element and its children
   * are added to the document. Read-only elements are copied before being added.
   * The definition and value mask are not used.
   *
   * @param element XmlDoc.Element to be added to current node.
   * @param ed XmlDocDefinition.Element describing the model of the document.
   * @param self Add the element if set to true; add the children of the
   * element if set to false.
   * @param vm Value mask for the document.
   */
  public void add(XmlDoc.Element element, XmlDocDefinition.Element ed, boolean self, XmlValueMask vm) throws ExNoRootNode {

    // A null element is ignored without error.
    if (element == null) {
      return;
    }

    XmlDoc.Element c = current();
    if (c == null) {
      throw new ExNoRootNode();
    }

    if (self) {
      // Read-only elements are copied before being attached to the current element.
      if (element.readOnly()) {
        c.add(element.copy());
      } else {
        c.add(element);
      }
    } else {
      // With self false, only what elements() returns is added. The given element's own attributes
      // and value are not carried over.
      Collection<XmlDoc.Element> eles = element.elements();
      if (eles != null) {
        for (XmlDoc.Element e : eles) {
          if (e.readOnly()) {
            c.add(e.copy());
          } else {
            c.add(e);
          }
        }
      }
    }
  }


  /**
   * A null collection is ignored. If one element throws, the elements before it remain added.
   */
  public void addAll(Collection<XmlDoc.Element> elements) throws ExNoRootNode {
    if (elements == null) {
      return;
    }

    Iterator<XmlDoc.Element> it = elements.iterator();
    while (it.hasNext()) {
      add(it.next());
    }
  }

  /**
   * Adds an empty element node to the current node of the document. If the
   * element is to have a value or attributes, use the appropriate methods.
   *
   * @param element Name of the element node.
   */
  public void add(String element) throws ExNoRootNode {
    if (current() == null) {
      throw new ExNoRootNode();
    }
    // The element is attached but not pushed, so the current element is unchanged.
    current().add(new XmlDoc.Element(element));
  }

  public void add(String element, String value) throws ExNoRootNode {
    add(element, null, value);
  }

  public void addIfSet(String element, String value) throws Throwable {
    // Unlike add(String, String), a null value adds no element at all.
    if (value == null) return;
    add(element, null, value);
  }
  
  /**
   * Adds a node to the document with a value. The value is converted to a
   * string using the built in toString() method of the Object class.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node. The value is converted to a
   * string using the built in toString() method of the Object class.
   */
  public void add(String element, Object value) throws ExNoRootNode {
    String sval;
    // A null value is passed on as null, not as the text "null".
    if (value == null) {
      sval = null;
    } else {
      sval = value.toString();
    }
    add(element, null, sval);
  }


  /**
   * Adds a node with a Java primitive boolean value to the document with the given name
   * and value. The value is converted to a String using Boolean.toString.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, boolean value) throws ExNoRootNode {
    add(element, String.valueOf(value));
  }


  /**
   * Adds a node with a Java primitive int value to the document with the given name
   * and value. The value is converted to a String using Integer.toString.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, int value) throws ExNoRootNode {
    add(element, String.valueOf(value));
  }

  public void add(String element, Integer value) throws ExNoRootNode {
    // String.valueOf(Object) turns a null Integer into the text "null", unlike add(String,
    // Object). The Long and Double overloads behave the same way.
    add(element, String.valueOf(value));
  }

  /**
   * Adds a node with a Java primitive long value to the document with the given name
   * and value. The value is converted to a String using Long.toString.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, long value) throws ExNoRootNode {
    add(element, String.valueOf(value));
  }

  public void add(String element, Long value) throws ExNoRootNode {
    add(element, String.valueOf(value));
  }

  /**
   * Adds a node with a Java primitive double value to the document with the given name
   * and value. The value is converted to a String using Double.toString.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, double value) throws ExNoRootNode {
    add(element, String.valueOf(value));
  }

  public void add(String element, Double value) throws ExNoRootNode {
    add(element, String.valueOf(value));
  }

  public void add(String element, Date date) throws ExNoRootNode {
    add(element, DateType.dateTimeAsString(date));
  }

  public void addDateOnly(String element, Date value) throws Throwable {
    add(element, DateType.dateAsString(value));
  }

  /**
   * Adds an empty element node with attributes to the current node of the
   * document. If the element is to have a value, use the appropriate methods.
   *
   * @param element Name of the element node.
   * @param attributes Name-value pairs of attributes to set.
   */
  public void add(String element, String[] attributes) throws ExNoRootNode {
    // The cast selects the String overload. A bare null would be ambiguous among the String, Date
    // and primitive-wrapper overloads.
    add(element, attributes, (String)null);
  }


  /**
   * Adds a node with the given attributes and string value to the current node
   * of the document.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, String[] attributes, String value) throws ExNoRootNode {
    // This check is needed because push would otherwise make the element the root of an empty
    // maker, and the pop would leave it as a detached root.
    if (current() == null) {
      throw new ExNoRootNode();
    }
    // Push followed by pop leaves the stack depth unchanged.
    push(element, attributes, value);
    pop();
  }

  /**
   * Adds a node with a string representation of the given (primitive) value to the current node
   * of the document. The value is converted to a string using the
   * Boolean.toString method.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, String[] attributes, boolean value) throws ExNoRootNode {
    add(element, attributes, String.valueOf(value));
  }

  /**
   * Adds a node with a string representation of the given (primitive) value to the current node
   * of the document. The value is converted to a string using the
   * Integer.toString method.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, String[] attributes, int value) throws ExNoRootNode {
    add(element, attributes, String.valueOf(value));
  }

  /**
   * Adds a node with a string representation of the given (primitive) value to the current node
   * of the document. The value is converted to a string using the
   * Long.toString method.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, String[] attributes, long value) throws ExNoRootNode {
    add(element, attributes, String.valueOf(value));
  }

  /**
   * Adds a node with a string representation of the given (primitive) value to the current node
   * of the document. The value is converted to a string using the
   * Float.toString method.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, String[] attributes, float value) throws ExNoRootNode {
    add(element, attributes, String.valueOf(value));
  }

  /**
   * Adds a node with a string representation of the given (primitive) value to the current node
   * of the document. The value is converted to a string using the
   * Double.toString method.
   *
   * @param element Name of the element node.
   * @param value Value to assign the element node.
   */
  public void add(String element, String[] attributes, double value) throws ExNoRootNode {
    add(element, attributes, String.valueOf(value));
  }

  public void add(String element, String[] attributes, Date date) throws ExNoRootNode {
    add(element, attributes, DateType.dateTimeAsString(date));
  }


  /**
   * Sets the value of the current node of the document. This method does not
   * check to make sure the value is XML safe.
   *
   * @param value Value of the current node.
   */
  public void setValue(String value) {
    // Throws NullPointerException when there is no current element.
    current().setValue(value);
  }


  /**
   * Appends a string to the value of the current node of the document. This
   * method does not check to make sure the value is XML safe.
   *
   * @param value Value to be appended to the current node.
   */
  public void appValue(String value) {
    // A null value is ignored. Otherwise the text is appended, for example "ab" then "cd" gives
    // "abcd".
    if (value != null) {
      XmlDoc.Element c = current();
      String cval = c.value();
      if (cval == null) {
        c.setValue(value);
      } else {
        c.setValue(c.value() + value);
      }
    }
  }

  /**
   * Returns the last element popped, the shallowest of them. levels <= 0 pops nothing and returns
   * null. An empty stack throws partway, and the earlier pops remain done.
   */
  public XmlDoc.Element pop(int levels) throws EmptyStackException {
    XmlDoc.Element ele = null;
    while (levels-- > 0) {
      ele = pop();
    }
    return ele;
  }

  /**
   * Returns the XmlDoc.Element and pops the element.
   *
   * @return The XmlDoc.Element just popped off the stack.
   */
  public XmlDoc.Element pop() throws EmptyStackException {
    // _root is not cleared, so root() still returns the root after it has been popped.
    return (XmlDoc.Element)_nodes.pop();
  }


  /**
   * Returns the root Element and clears the Element stack. This method can be
   * used to get the completed Xml document provided only the root node was
   * pushed onto the element stack.
   *
   * @return The root XmlDoc.Element of the XmlDoc.
   */
  public XmlDoc.Element popAll() {

    // Read before clear(), because clear() nulls the root.
    XmlDoc.Element root = root();

    clear();

    return root;
  }

  /**
   * Clears the entire contents of the Xml document. After invoking this method, the
   * root node will be null.
   */
  public void clear() {
    _nodes.clear();
    _root = null;
  }


  private XmlDoc.Element         _root;
  /**
   * Raw stack of XmlDoc.Element; its bottom entry is the root.
   */
  private Stack          _nodes = new Stack<>();


}
