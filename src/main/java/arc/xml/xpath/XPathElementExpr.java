package arc.xml.xpath;

import arc.xml.XmlDoc;

/**
 * A predicate on a child element's value, the twin of XPathAttributeExpr.
 */
public class XPathElementExpr implements XPathExpr {

    private String _name;
    private int _comparator;
    private Object _value;

    public XPathElementExpr(String name, int comparator, Object value) {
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
     * Equality holds when any child element of that name has the value; inequality when one has
     * another value. Existence asks only whether such a child is there.
     */
    public boolean matches(XmlDoc.Element xe, int idx) {
        boolean found = false;
        if (xe.elements() != null) {
            for (XmlDoc.Element se : xe.elements()) {
                // A child matches on its qualified or its local name, so "a" finds both "a" and
                // "ns:a".
                if (!se.qname().equals(_name) && !se.name().equals(_name)) {
                    continue;
                }
                found = true;
                switch (_comparator) {
                    case XPathComparator.EQUALS:
                        // Compared as strings; the first child with that value ends the search.
                        if (_value.toString().equals(se.value())) {
                            return true;
                        }
                        break;
                    case XPathComparator.NOT_EQUALS:
                        // True when any same-named child differs, so [a!=x] holds for children
                        // with values x and y.
                        if (!_value.toString().equals(se.value())) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Read only after all children are seen; with no children, EXISTS is false, NOT_EXISTS
        // true, and the comparisons false.
        if (_comparator == XPathComparator.EXISTS) {
            return found;
        }
        if (_comparator == XPathComparator.NOT_EXISTS) {
            return !found;
        }
        return false;
    }

    public boolean evaluatesOrdinal() {
        return false;
    }
}
