/*
 * Logical AND of XPath predicate expressions. Children are tested in list order for the same
 * element and sibling ordinal, and the first failing child stops the test. With an empty list it
 * matches everything.
 */
package arc.xml.xpath;

import arc.xml.XmlDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class XPathAnd implements XPathExpr {

    private List<XPathExpr> _expressions;

    public XPathAnd(XPathExpr first, XPathExpr second) {
        _expressions = new ArrayList<XPathExpr>(2);
        _expressions.add(first);
        _expressions.add(second);
    }

    public XPathAnd(List<XPathExpr> expressions) {
        // The caller's list is stored as given, so later changes to that list change this
        // expression.
        _expressions = expressions;
    }

    public Collection<XPathExpr> expressions() {
        return Collections.unmodifiableCollection(_expressions);
    }

    public boolean matches(XmlDoc.Element xe, int idx) {
        for (int i = 0; i < _expressions.size(); i++) {
            XPathExpr e = _expressions.get(i);
            if (!e.matches(xe, idx)) {
                // This expression doesnt match - return false
                return false;
            }
        }
        // If you've gotten here, either there are no expressions (bad) or they all match (good)
        return true;
    }

    /**
     * True if any child uses the sibling ordinal, which makes an enclosing XPathElement report
     * usesOrdinal.
     */
    public boolean evaluatesOrdinal() {
        for (XPathExpr e : _expressions) {
            if (e.evaluatesOrdinal()) {
                return true;
            }
        }
        return false;
    }
}
