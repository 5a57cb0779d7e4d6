/*
 * Describes an XmlDoc.Element, and optionally its definition, by writing an "element" tree to an
 * XmlWriter. Each element and attribute becomes a pushed node named by its qname, with a type
 * attribute when its native value has a data type, an optional "definition" block and a "value"
 * child. Sub-elements recurse with their matching child definition. The top-level call gets a
 * document-style definition with labels and description, while nested elements and attributes get
 * the fuller node definition.
 */
package arc.xml;

import arc.dtype.DataTypeFactory;

import java.util.Iterator;

public class XmlDefnUtil {

	public static final String TYPE_DOCUMENT = "document";
	public static final String TYPE_ELEMENT = "element";

	public static void add(XmlWriter w, XmlDoc.Element e, XmlDocDefinition.Element defn) throws Throwable {

		add(w, e, defn, TYPE_DOCUMENT);
	}

	/**
	 * type is compared by reference, which holds because only the TYPE_DOCUMENT and TYPE_ELEMENT
	 * constants are ever passed in.
	 */
	private static void add(XmlWriter w, XmlDoc.Element e, XmlDocDefinition.Element defn, String type) throws Throwable {

		String stype = typeOf(e);
		if (stype == null) {
			w.push("element", new String[]{"name", e.qname()});
		} else {
			w.push("element", new String[]{"name", e.qname(), "type", stype});
		}

		// Nested elements pass their definition even when it is null, and addNodeDefinition then
		// writes nothing.
		if (type == TYPE_ELEMENT) {
			addNodeDefinition(w, defn);
		} else if (defn != null) {
			addDocumentDefinition(w, defn);
		}

		if (e.value() != null) {
			w.add("value", e.value());
		}

		if (e.attributes() != null) {
			Iterator it = e.attributes().iterator();
			while (it.hasNext()) {
				XmlDoc.Attribute a = (XmlDoc.Attribute) it.next();
				stype = typeOf(a);
				if (stype == null) {
					w.push("attribute", new String[]{"name", a.qname()});
				} else {
					w.push("attribute", new String[]{"name", a.qname(), "type", stype});
				}

				if (defn != null) {
					XmlDocDefinition.Node n = defn.attribute(a.name());
					addNodeDefinition(w, n);
				}
				w.add("value", a.value());
				w.pop();
			}
		}

		if (e.elements() != null) {
			Iterator it = e.elements().iterator();
			while (it.hasNext()) {
				XmlDoc.Element se = (XmlDoc.Element) it.next();
				// Child definitions are found by the child's name; a child without one is still
				// written, just with no definition block.
				XmlDocDefinition.Element ed = (defn == null) ? null : defn.element(se.name());
				add(w, se, ed, TYPE_ELEMENT);
			}
		}
		w.pop();
	}

	/**
	 * Returns null for a node with no native value, so no type attribute is written for it.
	 */
	private static String typeOf(XmlDoc.Node node) throws Throwable {

		Object o = node.nativeValue();
		if (o == null) {
			return null;
		}

		return DataTypeFactory.typeNameOf(o);
	}

	private static void addNodeDefinition(XmlWriter w, XmlDocDefinition.Node defn) throws Throwable {

		if (defn == null) {
			return;
		}

		w.push("definition");

		String ls = defn.labelSingular();
		String lp = defn.labelPlural();
		if (ls != null) {
			w.add("label", ls);
		}
		if (lp != null) {
			w.add("label-plural", lp);
		}

		w.add("type", defn.type().typeName());
		if (defn.description() != null) {
			w.add("definition", defn.description());
		}

		// A default is written only for a value that is not dynamic and whose binding() is 1.
		if (defn.value() != null && !defn.value().isDynamic()) {
			XmlDocDefinition.Value v = defn.value();
			if (v.binding() == 1) {
				w.add("default", v.value());
			}
		}
		w.add("min-occurs", defn.minOccurs());
		// Attribute definitions get only min-occurs, while element definitions get both bounds.
		if (!(defn instanceof XmlDocDefinition.Attribute)) {
			w.add("max-occurs", defn.maxOccurs());
		}
		w.pop();
	}

	private static void addDocumentDefinition(XmlWriter w, XmlDocDefinition.Node defn) throws Throwable {

		w.push("definition");
		String ls = defn.labelSingular();
		String lp = defn.labelPlural();
		if (ls != null) {
			w.add("label", ls);
		}
		if (lp != null) {
			w.add("label-plural", lp);
		}
		if (defn.description() != null) {
			w.add("description", defn.description());
		}
		w.pop();
	}
}
