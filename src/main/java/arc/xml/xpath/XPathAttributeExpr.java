package arc.xml.xpath;

import arc.xml.XmlDoc;

import java.util.List;

public class XPathAttributeExpr implements XPathExpr {

    private String _name;
    private int _comparator;
    private Object _value;

    public XPathAttributeExpr(String name, int comparator, Object value) {
        _name = name;
        _comparator = comparator;
        _value = value;
    }

    public String name() {
        return _name;
    }

    public int comparator() {
        return _comparator;
    }

    public Object value() {
        return _value;
    }

    /**
     * A wildcard name matches when any attribute satisfies the comparison. Otherwise only the
     * named attribute is tested, and a missing attribute never matches.
     */
    public boolean matches(XmlDoc.Element xe, int idx) {
        if (name().equals(XPath.WILDCARD)) {
            List<XmlDoc.Attribute> attrs = xe.attributes();
            if (attrs == null) {
                return false;
            }
            for (int i = 0; i < attrs.size(); i++) {
                XmlDoc.Attribute xa = attrs.get(i);
                if (matches(xa)) {
                    // Found one that matches - these are non-specific wildcard
                    // searches so we only want a boolean true/false. If 1+ match then everything matches
                    return true;
                }
            }
            return false;
        } else {
            // Named attribute - compare only that attribute
            XmlDoc.Attribute xa = xe.attribute(_name);
            if (xa == null) {
                return false;
            }
            return matches(xa);
        }
    }

    private boolean matches(XmlDoc.Attribute xa) {
        // Values are compared as strings. EXISTS, NOT_EXISTS and unknown codes never match here.
        switch (_comparator) {
            case XPathComparator.EQUALS:
                return xa.value().equals(_value.toString());
            case XPathComparator.NOT_EQUALS:
                return !xa.value().equals(_value.toString());
            default:
                return false;
        }
    }

    public boolean evaluatesOrdinal() {
        // Attribute expressions will never evaluate ordinals - all attributes should have unique names.
        return false;
    }
}
