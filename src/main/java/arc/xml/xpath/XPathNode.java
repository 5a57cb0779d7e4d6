package arc.xml.xpath;

/**
 * One step of a path: an element or an attribute, by name or wildcard.
 */
public abstract class XPathNode {

    /**
     * The name as written in the path, wildcard included.
     */
    private String _name;

    protected XPathNode(String name) {
        _name = name;
    }

    public String name() {
        return _name;
    }
}
