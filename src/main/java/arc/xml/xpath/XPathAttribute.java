/*
 * Path step that selects an attribute by the name held in XPathNode.
 */
package arc.xml.xpath;

public class XPathAttribute extends XPathNode {

    public XPathAttribute(String name) {
        super(name);
    }

}
