package arc.xml.xpath;

import arc.xml.XmlDoc;

/**
 * An element step, holding a name or wildcard and an optional predicate. ".." selects the parent
 * element.
 */
public class XPathElement extends XPathNode {

    public final static String DOT_DOT = ".."; //$NON-NLS-1$

    private XPathExpr _exp;
    private boolean _qualified;

    public XPathElement(String name) {
        super(name);
        _exp = null;
        setQualifiedStatus(name);
    }

    public XPathElement(String name, XPathExpr expression) {
        super(name);
        _exp = expression;
        setQualifiedStatus(name);
    }

    public boolean isDotDot() {
        return name().equals(DOT_DOT);
    }

    public XPathExpr expression() {
        return _exp;
    }

    // This method checks to see if the name is qualified or not - if its qualified (i.e. a:e) then we compare
    // against the target element's qualified name. If there is no qualifier then we only need to compare the
    // name of the element to the expression's "node name".
    private void setQualifiedStatus(String name) {
        if (name.indexOf(':') == -1) {
            _qualified = false;
        } else {
            _qualified = true;
        }
    }

    public boolean matches(XmlDoc.Element xe, int idx) {
        // A wildcard skips the name check, but the predicate still applies.
        if (!name().equals(XPath.WILDCARD)) {
            if (_qualified) {
                if (!xe.qname().equals(name())) {
                    // The qualified name of the element doesnt match - no good
                    return false;
                }
            } else {
                if (!xe.name().equals(name())) {
                    // The name of the element doesnt match - no good
                    return false;
                }
            }
        }
        if (_exp != null && !_exp.matches(xe, idx)) {
            // The expression doesnt match - no good
            return false;
        }
        // Hey, everything checks out - we match!
        return true;
    }

    public boolean usesOrdinal() {
        if (_exp == null) {
            return false;
        }
        return _exp.evaluatesOrdinal();
    }
}
