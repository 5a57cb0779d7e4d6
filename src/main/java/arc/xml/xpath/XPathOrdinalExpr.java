package arc.xml.xpath;

import arc.xml.XmlDoc;

/**
 * A positional predicate, e.g. [2]: matches the element at that (1-based) position.
 */
public class XPathOrdinalExpr implements XPathExpr {

    private int _position;

    public XPathOrdinalExpr(int position) {
        _position = position;
    }

    public int position() {
        return _position;
    }

    public boolean matches(XmlDoc.Element xe, int idx) {
        // idx counts from 0 and positions from 1: [2] matches idx 1, and [0] never matches.
        return idx == _position - 1;
    }

    public boolean evaluatesOrdinal() {
        return true;
    }
}
