/*
 * Builds an XmlDocDefinition step by step around a stack of open elements. `push` adds an element
 * under the current top element, or to the definition itself when no element is open, and makes it
 * the new top. `addElement` adds a child without changing the stack, `addAttribute` attaches to
 * the top element, and `pop` closes it. The stack is created on the first `push`, so attribute and
 * pop calls need a prior push.
 */
package arc.xml;

import arc.dtype.DataType;
import arc.dtype.XmlDocType;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Definition writer that helps build definitions.
 */

public class XmlDocDefnWriter {

    /**
     * Thrown by `addElement` when the open element does not have the document type and so cannot
     * hold children.
     */
    public static class ExNotDocumentType extends RuntimeException {

        public ExNotDocumentType(String path, DataType dt) {
            super("Cannot add elements to: " + path + ": it is not a 'document' type: found type: "
                    + dt.typeName());
        }
    }

    private XmlDocDefinition _defn;
    private Stack<XmlDocDefinition.Element> _es;

    public XmlDocDefnWriter() {
        this(new XmlDocDefinition());
    }

    public XmlDocDefnWriter(XmlDocDefinition defn) {
        _defn = defn;
    }

    /**
     * Returns null both before any push and after the stack is emptied, so callers can treat both
     * cases as top level.
     */
    private XmlDocDefinition.Element elementNe() {
        if (_es == null) {
            return null;
        }

        if (_es.isEmpty()) {
            return null;
        }

        return _es.peek();
    }

    public XmlDocDefinition.Element element() {
        XmlDocDefinition.Element de = elementNe();
        if (de == null) {
            throw new EmptyStackException();

        }
        return de;
    }

    public XmlDocDefinition.Element push(String name, String description, int minOccurs,
            int maxOccurs) {
        return push(name, XmlDocType.DEFAULT, description, minOccurs, maxOccurs);
    }

    /**
     * Unlike `addElement`, this does not check that the parent has the document type.
     */
    public XmlDocDefinition.Element push(String name, DataType type, String description,
            int minOccurs, int maxOccurs) {
        XmlDocDefinition.Element de = new XmlDocDefinition.Element(name, type, description,
                minOccurs, maxOccurs);
        XmlDocDefinition.Element ce = elementNe();

        if (ce == null) {
            _defn.add(de);
        } else {
            ce.add(de);
        }

        if (_es == null) {
            _es = new Stack<XmlDocDefinition.Element>();
        }

        _es.push(de);

        return de;
    }

    public XmlDocDefinition.Element addElement(String name, DataType type, String description,
            int minOccurs, int maxOccurs) {
        XmlDocDefinition.Element ce = elementNe();

        if (ce != null) {
            if (!ce.type().equals(XmlDocType.DEFAULT)) {
                throw new ExNotDocumentType(ce.xpath(), ce.type());
            }
        }

        XmlDocDefinition.Element de = new XmlDocDefinition.Element(name, type, description,
                minOccurs, maxOccurs);

        if (ce == null) {
            _defn.add(de);
        } else {
            ce.add(de);
        }

        return de;
    }

    public XmlDocDefinition.Attribute addAttribute(String name, DataType type, String description,
            int minOccurs) {
        // Throws EmptyStackException when no element is open, so attributes cannot be added at top
        // level.
        XmlDocDefinition.Element de = element();

        XmlDocDefinition.Attribute da = new XmlDocDefinition.Attribute(name, type, description,
                minOccurs);

        de.add(da);

        return da;
    }

    /**
     * Before any push this throws explicitly; on an existing but empty stack, `Stack.pop` throws
     * the same exception.
     */
    public void pop() {
        if (_es == null) {
            throw new EmptyStackException();
        }

        _es.pop();
    }

    /**
     * Only clears the stack, leaving the definition intact, so the next push or addElement lands
     * at top level.
     */
    public void popAll() {
        if (_es == null) {
            return;
        }

        _es.clear();
    }

    public XmlDocDefinition definition() {
        return _defn;
    }
}
