package arc.xml;

import arc.utils.Concat;

public class XmlInvalidValue implements XmlDescribableValue {


  public XmlInvalidValue(XmlDocDefinition.Node n, String value) {
    _n = n;
    _value = value;
  }

  public String value() {
    return _value;
  }
 

  public int hashCode() {
    if (_value == null) {
      return 0;
    }
    int h = 0;
    for (int i = 0; i < _value.length(); i++) {
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(_value.charAt(i)));
    }
    return h;
  }


  public boolean equals(Object o) {
    if (o instanceof XmlInvalidValue) {
      String ov = ((XmlInvalidValue)o)._value;
      return _value == null ? ov == null : _value.equalsIgnoreCase(ov);
    }
    return false;
  }


  public String toString() {
    return _value;
  }


  /**
   * Write the value as an element with the given attributes plus
   * attributes describing the error.
   * 
   * @param w The writer to which data is appended.
   * @param name The name of the element to describe the value.
   * @param attrs The additional attributes.
   */
  public void describe(XmlWriter w, String name, String[] attrs) throws Throwable {
 

    // With no definition the element gets null="true". With a required definition (minOccurs > 0)
    // it also gets a "missing value" error.
    if (_value == null) {
      String[] va = null;
      if (_n == null) {        
        va = Concat.concat(attrs, new String[]{"null", "true"});
      } else if (_n.minOccurs() > 0) {        
        va = Concat.concat(attrs, new String[]{"error", "missing value", "null", "true"});
      }
      w.add(name, va);
    } else if (_n == null) {
      // The value does not belong to any definition node.
      String[] va = Concat.concat(attrs, new String[]{"error", "unexpected value (not part of the definition)"});
      w.add(name, va, _value.toString());
    } else {
      // The error text includes the expected definition.
      String[] va = Concat.concat(attrs, new String[]{"error", "expect: " + _n.validDefinition()});
      w.add(name, va, _value.toString());
    }

  }


  private String _value;
  private XmlDocDefinition.Node _n;

}
