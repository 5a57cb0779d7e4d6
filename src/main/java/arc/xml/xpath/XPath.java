package arc.xml.xpath;

import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.xpath.parser.XPathCompiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A compiled path made of element and attribute steps. It supports lookup, multi-node matching,
 * value extraction, and creation of missing nodes.
 */
public class XPath {

    public final static String WILDCARD = "*";
    
    public static class ExInvalid extends Throwable {
        public ExInvalid(String path, String reason) {
            super("The xpath '" + path + "' is invalid: " + reason);
        }
    }

    private List<XPathNode> _nodes;

    public XPath() {
        _nodes = null;
    }

    public XPath(List<XPathNode> nodes) {
        _nodes = nodes;
    }

    /**
     * Paths without "[" are split on "/" here, so no parser is needed. Anything with a predicate
     * goes to XPathCompiler.
     */
    public static XPath compile(String xpath) throws Throwable {
        // See if its one of the simple types that an expression parser doesnt need to be called to compile
        xpath = removeSlashes(xpath);
        if (xpath.indexOf('[') == -1) {
            // The capacity is one less than the step count. It is only a sizing hint.
            int nb = StringUtil.count(xpath, '/');
            List<XPathNode> nodes = new ArrayList<XPathNode>(nb);
            int idx1 = 0;
            int idx2 = xpath.indexOf('/', idx1);
            while (idx2 != -1) {
                String p = xpath.substring(idx1, idx2);
                // An attribute must be the last step. Hitting one before the final separator
                // fails, e.g. "a/@x/b".
                if (p.startsWith("@")) {
                    // The attribute name can be "qname", "prefix:name", or *
                    String aname = p.substring(1);
                    nodes.add(new XPathAttribute(aname));
                    if (nodes.size() <= nb) {
                        throw new ExInvalid(p, "trailing separaators after attribute");
                    }
                    return new XPath(nodes);
                }
                // The element name can be "qname", "prefix:name", or *
                nodes.add(new XPathElement(p));
                idx1 = idx2 + 1;
                if (idx1 >= xpath.length()) {
                    break;
                }
                idx2 = xpath.indexOf('/', idx1);
            }
            // Adds the final step, which follows the last "/" or is the whole path when there is
            // no "/".
            if (idx1 < xpath.length()) {
                String p = xpath.substring(idx1);
                if (p.startsWith("@")) {
                    // The attribute name can be "qname", "prefix:name", or *
                    String aname = p.substring(1);
                    nodes.add(new XPathAttribute(aname));
                } else {
                    nodes.add(new XPathElement(p));
                }
            }
            return new XPath(nodes);
        }
        return XPathCompiler.parse(xpath);
    }

    /**
     * This method removes any leading or trailing slash characters from the specified path component. All slash
     * characters in the middle of the string will be left in tact.
     */
    public static String removeSlashes(String path) {
        // Only a single "/" returns null. "//" strips to "/" first and so also returns null.
        while (path.startsWith("/")) {
            if (path.length() == 1) {
                // In case what they passed in was "/", return null
                return null;
            }
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public List<XPathNode> components() {
        return _nodes;
    }

    /**
     * Returns true if the path results in an element node and false if it produces an attribute.
     */
    public boolean isElement() {
        // Empty steps would make get(-1) throw here.
        if (_nodes == null) {
            return false;
        }
        if (_nodes.get(_nodes.size() - 1) instanceof XPathElement) {
            return true;
        }
        return false;
    }

    /**
     * Returns null if the xpath is a single element
     */
    public XPath parent() {
        if (_nodes != null && _nodes.size() > 1) {
            // Copies the prefix list, so the parent is independent of this path's list.
            return new XPath(new ArrayList<XPathNode>(_nodes.subList(0, _nodes.size() - 1)));
        }
        return null;
    }

    public XPathNode leafNode() {
        if (_nodes == null || _nodes.isEmpty()) {
            return null;
        }
        return _nodes.get(_nodes.size() - 1);
    }

    public void add(XPathNode xpn) {
        if (_nodes == null) {
            _nodes = new ArrayList<XPathNode>();
        }
        _nodes.add(xpn);
    }

    public XmlDoc.Node node(XmlDoc.Element xe) throws Throwable {
        if (_nodes == null) {
            return null;
        }
        return node(xe, 0, false, null);
    }

    /** Automatically create the xpath if it doesn't exist (example: For "a/b/c", <a><b></b></a> will exisit as well) */
    public XmlDoc.Node autoCreateNode(XmlDoc.Element xe) throws Throwable {
        if (_nodes == null) {
            return null;
        }
        return node(xe, 0, true, null);
    }

    public XmlDoc.Node autoCreateNode(XmlDoc.Element xe, String value) throws Throwable {
        if (_nodes == null) {
            return null;
        }
        return node(xe, 0, true, value);
    }

    /** Create the leaf node assuming all elements up the chain exist */
    public XmlDoc.Node createLeafNode(String value) throws Throwable {
        if (_nodes == null || _nodes.isEmpty()) {
            return null;
        }
        XPathNode ln = _nodes.get(_nodes.size() - 1);
        if (ln instanceof XPathElement) {
            XPathElement xpe = (XPathElement) ln;
            XmlDoc.Element xe = new XmlDoc.Element(xpe.name(), value);
            XPathExpr exp = xpe.expression();
            if (exp != null) {
                addExpressionNodes(xe, exp);
            }
            return xe;
        }
        return new XmlDoc.Attribute(ln.name(), value);
    }

    public List nodes(XmlDoc.Element xe) {
        if (_nodes == null) {
            return null;
        }
        return nodes(xe, 0, 0);
    }

    /** Returns the value of the node at the path, or null if no node */
    public String value(XmlDoc.Element xe) throws Throwable {
        if (_nodes == null) {
            return null;
        }
        XmlDoc.Node n = node(xe, 0, false, null);
        if (n == null) {
            return null;
        }
        return n.value();
    }

    /**
     * This method will return a collection of the values from all the nodes that match the xpath. If no nodes are
     * found, returns null. If any of the matching nodes are an element then all the leaf values contained inside that
     * node will be added.
     */
    public Collection<String> values(XmlDoc.Element xe) {
        return values(xe, true);
    }

    public Collection<String> values(XmlDoc.Element xe, boolean unique) {
        if (_nodes == null) {
            return null;
        }
        List nodes = nodes(xe, 0, 0);
        if (nodes == null) {
            return null;
        }
        Collection<String> values;
        if (unique) {
            values = new TreeSet<String>();
        } else {
            values = new ArrayList<String>(nodes.size());
        }
        for (int i = 0; i < nodes.size(); i++) {
            XmlDoc.Node n = (XmlDoc.Node) nodes.get(i);
            if (n.value() == null) {
                // Probably an element container - add all values contained in this node
                if (n instanceof XmlDoc.Element) {
                    XmlDoc.Element ne = (XmlDoc.Element) n;
                    if (ne.hasSubElements()) {
                        Collection vs = ne.containedValues();
                        if (vs != null) {
                            values.addAll(vs);
                        }
                    }
                }
            } else {
                values.add(n.value());
            }
        }
        return values;
    }

    /**
     * A depth-first search for the first node matching step pos and below. With create, missing
     * elements along the way are added, including their predicate attributes. A missing final
     * attribute is also added. Returns null when pos runs past the steps.
     */
    private XmlDoc.Node node(XmlDoc.Element xe, int pos, boolean create, String value)
            throws Throwable {
        if (pos == _nodes.size()) {
            // No good
            return null;
        }
        XPathNode xpn = _nodes.get(pos);
        if (xpn instanceof XPathElement) {
            XPathElement xpe = (XPathElement) xpn;
            if (xpe.isDotDot()) {
                XmlDoc.Element pe = xe.parent();
                if (pe == null) {
                    // No good
                    return null;
                }
                XmlDoc.Node sn = node(pe, pos + 1, create, value);
                return sn;
            } else {
                // Not '..' so do the normal thing
                Map<String, Integer> ordinals = null;
                // Ordinal predicates count siblings of the same qname, so a per-name counter is
                // kept. Otherwise idx stays 0.
                if (xpe.usesOrdinal()) {
                    ordinals = new HashMap<String, Integer>();
                }
                List<XmlDoc.Element> xes = xe.elements();
                XmlDoc.Element firstMatch = null;
                if (xes != null) {
                    for (XmlDoc.Element se : xes) {
                        int idx = 0;
                        if (ordinals != null) {
                            String name = se.qname();
                            Integer i = ordinals.get(name);
                            if (i == null) {
                                idx = 0;
                            } else {
                                idx = i + 1;
                            }
                            ordinals.put(name, idx);
                        }
                        if (xpe.matches(se, idx)) {
                            // Found a match
                            if (pos == _nodes.size() - 1) {
                                // This is it - the final element in the
                                // path
                                // that we were looking for
                                return se;
                            }
                            // If one matching branch fails deeper down, the search continues with
                            // later siblings before creating anything.
                            XmlDoc.Node sn = node(se, pos + 1, false, value);
                            if (sn != null) {
                                // Got it
                                return sn;
                            }
                            if (firstMatch == null) {
                                firstMatch = se;
                            }
                        }
                    }
                }
                if (create && firstMatch != null) {
                    return node(firstMatch, pos + 1, true, value);
                }
                // If we've gotten here then we haven't found a match - create
                // one?
                if (create) {
                    // Created elements always take the plain step name, even for a wildcard step.
                    XmlDoc.Element se = new XmlDoc.Element(xpe.name());
                    xe.add(se);
                    XPathExpr exp = xpe.expression();
                    if (exp != null) {
                        addExpressionNodes(se, exp);
                    }
                    if (pos == _nodes.size() - 1) {
                        // This is it - the final element in the
                        // path
                        // that we were looking for
                        se.setValue(value);
                        return se;
                    }
                    XmlDoc.Node sn = node(se, pos + 1, create, value);
                    return sn;
                }
                // If we got here then this node isn't found
                return null;
            }
        } else {
            XPathAttribute xpa = (XPathAttribute) xpn;
            XmlDoc.Attribute xa = xe.attribute(xpa.name());
            // Attributes are only created when absent. An existing attribute keeps its value.
            if (xa == null && create) {
                xa = new XmlDoc.Attribute(xpa.name(), value);
                xe.add(xa);
            }
            return xa;
        }
    }

    /**
     * Only equality predicates, alone or joined by and, can be turned into concrete nodes. Any
     * other predicate throws.
     */
    private void addExpressionNodes(XmlDoc.Element xe, XPathExpr exp) throws Throwable {
        if (exp instanceof XPathAnd) {
            XPathAnd xpa = (XPathAnd) exp;
            Collection<XPathExpr> ses = xpa.expressions();
            for (XPathExpr se : ses) {
                addExpressionNodes(xe, se);
            }
        } else if (exp instanceof XPathAttributeExpr) {
            XPathAttributeExpr xpa = (XPathAttributeExpr) exp;
            String aname = xpa.name();
            if (xpa.comparator() != XPathComparator.EQUALS) {
                throw new Exception(
                        "Can only create XPath elements with attributes that have constant values."); //$NON-NLS-1$
            }
            String aval = xpa.value().toString();
            xe.add(new XmlDoc.Attribute(aname, aval));
        } else if (exp instanceof XPathElementExpr) {
            XPathElementExpr xpe = (XPathElementExpr) exp;
            String ename = xpe.name();
            if (xpe.comparator() != XPathComparator.EQUALS) {
                throw new Exception(
                        "Can only create XPath elements with element that have constant values."); //$NON-NLS-1$
            }
            String eval = xpe.value().toString();
            xe.add(new XmlDoc.Element(ename, eval));
        } else {
            throw new Exception(
                    "Cannot auto create XPaths with expressions other than 'attr=value' or 'attr1=value and attr2=value'."); //$NON-NLS-1$
        }

    }

    /**
     * Collects every match. As in node(), idx passed to matches is the per-name ordinal among
     * sibling elements.
     */
    private List<XmlDoc.Node> nodes(XmlDoc.Element xe, int idx, int pos) {
        if (pos == _nodes.size()) {
            // No good
            return null;
        }
        XPathNode xpn = _nodes.get(pos);
        if (xpn instanceof XPathElement) {
            XPathElement xpe = (XPathElement) xpn;
            List<XmlDoc.Node> nodes = null;
            List xes = xe.elements();
            if (xes != null) {
                Map<String, Integer> ordinals = new HashMap<String, Integer>();
                for (int i = 0; i < xes.size(); i++) {
                    XmlDoc.Element se = (XmlDoc.Element) xes.get(i);
                    Integer o = ordinals.get(se.qname());
                    ordinals.put(se.qname(), o == null ? 0 : o + 1);
                    if (xpe.matches(se, ordinals.get(se.qname()))) {
                        // Found a match
                        if (pos == _nodes.size() - 1) {
                            // This is it - the final element in the path
                            // that we were looking for
                            if (nodes == null) {
                                nodes = new ArrayList<XmlDoc.Node>();
                            }
                            nodes.add(se);
                        } else {
                            List<XmlDoc.Node> sns = nodes(se, i, pos + 1);
                            if (sns != null) {
                                // Gotit
                                if (nodes == null) {
                                    // Adopts the child's list and then adds more to it. This is
                                    // correct only because each recursive call returns a fresh
                                    // list.
                                    nodes = sns;
                                } else {
                                    nodes.addAll(sns);
                                }
                            }
                        }
                    }
                }
            }
            return nodes;
        } else {
            XPathAttribute xpa = (XPathAttribute) xpn;
            XmlDoc.Node n = xe.attribute(xpa.name());
            if (n == null) {
                return null;
            }
            List v = new ArrayList(1);
            v.add(n);
            return v;
        }
    }

    /** Returns the xpath as a string. If this is null then null is returned. */
    public String toString() {
        if (_nodes == null) {
            return null;
        }
        String s = null;
        // Joins only the step names, so predicates are not shown in the result.
        for (XPathNode n : _nodes) {
            if (s == null) {
                s = n.name();
            } else {
                s = s + "/" + n.name();
            }
        }
        return s;
    }

    /** The subpath is begins with the node at the specified index (which is zero-base) */
    public XPath subpath(int fromIdx) {
        return new XPath(_nodes.subList(fromIdx, _nodes.size()));
    }

}
