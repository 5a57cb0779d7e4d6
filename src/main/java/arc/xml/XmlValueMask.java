package arc.xml;

/** Defines a mask that is used to provide value data to an XmlWriter
  * instead of using the element or attribute string value.
  *
  * In many cases you will be writing fragments of the document primarily
  * for the values and attributes stored in the document that are required 
  * for people to read. In other cases the the attributes and values of the 
  * doc require internal translation to create an output that can be
  * easily read.  This interface attempts to fill the gap for the later case.
  *
  * @see arc.xml.XmlDoc.Element
  * @see arc.xml.XmlDoc.Attribute
  */
public interface XmlValueMask { 
  /** Returns a value for the specified attribute
    *
    * @param a The current attribute 
    * @param ad The current attribute definition which may be null if no definition is available
    * @return The attribute value
    */
  public String stringValue(XmlDoc.Attribute a,XmlDocDefinition.Attribute ad) throws Throwable;
  
  /** Returns a value for the specified element
    *
    * @param e The current element 
    * @param ed The current element definition which may be null if no definition is available
    * @return The element value
    */
  public String stringValue(XmlDoc.Element e,XmlDocDefinition.Element ed) throws Throwable;
}
