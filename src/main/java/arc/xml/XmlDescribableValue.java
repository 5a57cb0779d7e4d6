package arc.xml;

/**
 * Interface to support describing an object as an xml document. To use,
 * implement this interface on your class and write an XML description of
 * the object to the given XmlWriter.
 */
public interface XmlDescribableValue {

	/**
	 * Describe me
	 * 
	 * @param w the XmlWriter to write my description to
	 * @param element the element which defines the start of this definition
	 * @param attributes the attributes for the root of this definition
	 *
	 * @throws Throwable an error occurred
	 */
	void describe(XmlWriter w, String element, String[] attributes) throws Throwable;
}
