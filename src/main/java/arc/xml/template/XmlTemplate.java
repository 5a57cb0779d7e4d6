/*
 * Expands a template element against an XML document definition library and an optional
 * realization document. merge walks a copy of the template with a scoped visitor. Each xelement
 * that carries @xpath adds its path to an XPathContext, so nested xelements resolve relative to
 * their ancestors. For each xelement, process looks up a definition node, narrows the path with
 * any xattribute children, and finds matching realization elements. It then appends one or more
 * "definition" elements to that xelement, each describing a definition node that has been given a
 * value.
 */
package arc.xml.template;

import arc.dtype.ConstantType;
import arc.utils.ListUtil;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlDocDefinitionLibrary;
import arc.xml.XmlDocWriter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class XmlTemplate {

    public final static String XELEMENT = "xelement";
    public final static String XATTRIBUTE = "xattribute";

    public final static String DEFAULT = "@default";
    public final static String VALUE = "@value";
    
    private XmlDoc.Element _me;
    private String _ns;

    public XmlTemplate(XmlDoc.Element me) {
        this(null, me);
    }

    public XmlTemplate(String ns, XmlDoc.Element me) {
        _ns = ns;
        _me = me;
    }

    private class MergeNodeVisitor implements XmlDoc.ScopedNodeVisitor {

        private XmlDoc.Element _re;
        private XmlDocDefinitionLibrary _dl;
        private XPathContext _ctx;
        private Deque<Boolean> _pushed = new ArrayDeque<Boolean>();

        public MergeNodeVisitor(XmlDoc.Element re, XmlDocDefinitionLibrary dl) {
            _re = re;
            _dl = dl;
            _ctx = new XPathContext();
        }

        @Override
        public void push(XmlDoc.Element e) throws Throwable {
            // Only xelements that carry @xpath push a prefix, and pop below only removes a
            // prefix for those.
            if (e.nameEquals(XmlTemplate.this.qualifiedName(XELEMENT))) {
                String xp = e.value("@xpath");
                if (xp != null) {
                    _ctx.push(xp);
                }
                _pushed.push(xp != null);
            }
        }

        @Override
        public boolean visit(XmlDoc.Node n) throws Throwable {
            process(_ctx, n, _dl, _re);
            return true;
        }

        @Override
        public void pop(XmlDoc.Element e) {
            if (e.nameEquals(XmlTemplate.this.qualifiedName(XELEMENT))) {
                if (_pushed.pop()) {
                    _ctx.pop();
                }
            }
        }
    }

    public XmlDoc.Element merge(XmlDoc.Element re, XmlDocDefinitionLibrary dl) throws Throwable {
        // All added definition blocks go into this copy, and _me is never changed, so merge can be
        // called repeatedly.
        XmlDoc.Element me = _me.copy();
        me.visit(new MergeNodeVisitor(re, dl));
        return me;
    }

    /**
     * With namespace "t", "xelement" becomes "t:xelement". With a null namespace the bare name is
     * used.
     */
    private String qualifiedName(String name) {
        if (_ns == null) {
            return name;
        }
        return _ns + ":" + name;
    }

    private void process(XPathContext ctx, XmlDoc.Node n, XmlDocDefinitionLibrary dl, XmlDoc.Element re) throws Throwable {
        // Nodes other than xelement elements are passed over without any change.
        if (n.qname().equals(qualifiedName(XELEMENT)) && n instanceof XmlDoc.Element) {
            XmlDoc.Element xe = (XmlDoc.Element) n;
            process(ctx, xe, dl, re);
        }
    }

    private void process(XPathContext ctx, XmlDoc.Element xe, XmlDocDefinitionLibrary dl, XmlDoc.Element re) throws Throwable {
        String xp = xe.value("@xpath");
        if (xp == null) {
            return;
        }
        // The path must resolve to at least "doc/rest". Its first segment names a library
        // definition and the rest is a path within that definition. For example, context ["doc"]
        // and @xpath "a" give "doc/a". A bare "a" with an empty context has no slash and is
        // skipped.
        xp = ctx.nestedPath(xp);
        int idx = xp.indexOf('/');
        if (idx == -1) {
            return;
        }

        String doc = xp.substring(0, idx);
        String dxp = xp.substring(idx + 1);

        XmlDocDefinition xd = dl.definition(doc);
        XmlDocDefinition.Node xn = null;
        if (xd != null) {
            xn = xd.definition(dxp);
        }
        // If there is no definition and no realization, nothing is added.
        if (xn != null || re != null) {
            // The attribute removals made below act on this copyOf result.
            xn = (xn == null) ? null : xn.copyOf();
            // Now that we have the definition, lets see if there are attributes
            // If so we should override the realization's value (if one exists)
            List<XmlDoc.Element> xas = xe.elements(qualifiedName(XATTRIBUTE));
            if (ListUtil.isNotEmpty(xas)) {
                if (xn instanceof XmlDocDefinition.Attribute) {
                    // Whoops - somebody put an xattribute element inside of an xattribute definition element
                    throw new Exception("xattribute cannot contain other xattribute elements");
                }
                XmlDocDefinition.Element xed = (XmlDocDefinition.Element) xn;
                // Each xattribute adds a predicate. Predicates are joined with " && ", for example
                // "doc/a[@x='1' && @y='2']". Single quotes in values are escaped. Because the
                // xattribute fixes that attribute's value, the attribute of the same name is
                // removed from the element definition.
                xp += "[";
                boolean first = true;
                for (XmlDoc.Element xa : xas) {
                    String name = xa.value("@name");
                    String value = xa.value();
                    if (first) {
                        first = false;
                    } else {
                        xp += " && ";
                    }
                    xp += "@" + name + "='" + StringUtil.escapeSingleQuotes(value) + "'";
                    // Remove the existing attribute element!
                    XmlDocDefinition.Attribute xad = (xed == null) ? null : xed.attribute(name);
                    if (xad != null) {
                        xed.remove(xad);
                    }
                }
                xp += "]";
            }
            // The realization is searched with the full nested path, including its first segment.
            // With no realization this stays null, which is handled the same way as finding no
            // matches.
            List<XmlDoc.Element> ees = re == null ? null : re.elements(xp);
            if (xn == null) {
                // Without a definition, only elements that exist in the realization are described.
                // Each one becomes a constant-typed element that takes its own value, and its last
                // two constructor arguments are 1 and the match count (3 when there are three
                // matches).
                if (!ListUtil.isEmpty(ees)) {
                    // Unrecognized element(s) - we should create one for each
                    for (XmlDoc.Element ee : ees) {
                        XmlDocWriter dw = new XmlDocWriter("definition");
                        XmlDocDefinition.Element ce = new XmlDocDefinition.Element(ee.name(),
                                new ConstantType(ee.value()), null, 1, ees.size());
                        ce.describe(dw);
                        xe.add(dw.root());
                    }
                }
            } else {
                // Without any match, the definition is described once, and its value can only come
                // from the template's @default or @value.
                if (ListUtil.isEmpty(ees)) {
                    XmlDocWriter dw = new XmlDocWriter("definition");
                    addValue(xe, xn, null);
                    xn.describe(dw);
                    xe.add(dw.root());
                } else {
                    // One definition block is emitted per matching realization element. A fresh
                    // copy of the node is valued and described each time.
                    for (XmlDoc.Element ee : ees) {
                        XmlDocWriter dw = new XmlDocWriter("definition");
                        XmlDocDefinition.Node cn = xn.copyOf();
                        addValue(xe, cn, ee);
                        cn.describe(dw);
                        xe.add(dw.root());
                    }
                }
            }
        }
    }

    private void addValue(XmlDoc.Element xe, XmlDocDefinition.Node xn, XmlDoc.Element ee) throws Throwable {
        String value;

        value = (ee == null) ? null : ee.value();
        if (value == null) {
            value = xe.value(DEFAULT);
            if (value == null) {
                value = xe.value(VALUE);
                if (value != null) {
                    xn.setValue(new XmlDocDefinition.Value(value, 2), false);
                }
            } else {
                xn.setValue(new XmlDocDefinition.Value(value, 1), false);
            }
        } else {
            xn.setValue(new XmlDocDefinition.Value(value, 3), false);
        }
    }
}
