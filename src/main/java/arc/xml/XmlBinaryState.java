/*
 * Saves and restores an XmlDoc.Element tree in a nested, count-prefixed layout, separate from the
 * type-byte stream of XmlBinaryWriter. save writes a presence flag and then, recursively for each
 * element, its name, an attribute count with name/value pairs, a sub-element count with each
 * sub-element, and finally the value. restore reads the same fields in the same order.
 */
package arc.xml;

import arc.io.NetworkDataBuffer;

import java.util.ArrayList;
import java.util.List;

public class XmlBinaryState {

	/**
	 * A null element is recorded as flag 0 and restores as null.
	 */
	public static void save(XmlDoc.Element e, NetworkDataBuffer db) throws Throwable {

		if (e == null) {
			db.putHighlyCompressedInt(0);
			return;
		}
		db.putHighlyCompressedInt(1);
		saveElement(e, db);
	}

	private static void saveElement(XmlDoc.Element e, NetworkDataBuffer db) throws Throwable {

		// Save the element name
		db.put(e.qname());

		// Save the attributes
		saveAttributes(e.attributes(), db);

		// Save the sub-elements
		saveElements(e.elements(), db);

		// Add the value
		db.put(e.value());
	}

	/**
	 * Unlike XmlBinaryWriter, the count here is of attributes, not strings, so each pass of the
	 * loop writes one name and one value.
	 */
	private static void saveAttributes(List<XmlDoc.Attribute> as, NetworkDataBuffer db) throws Throwable {

		if (as == null) {
			db.putHighlyCompressedInt(0);
			return;
		}
		db.putHighlyCompressedInt(as.size());
		for (XmlDoc.Attribute a : as) {
			db.put(a.qname());
			db.put(a.value());
		}
	}

	/**
	 * Children are written depth-first through saveElement, so each child's whole subtree comes
	 * before its next sibling.
	 */
	private static void saveElements(List<XmlDoc.Element> es, NetworkDataBuffer db) throws Throwable {

		if (es == null) {
			db.putHighlyCompressedInt(0);
			return;
		}
		db.putHighlyCompressedInt(es.size());
		for (XmlDoc.Element e : es) {
			saveElement(e, db);
		}
	}

	public static XmlDoc.Element restore(NetworkDataBuffer db) throws Throwable {

		int nb = db.getCompressedInt();
		if (nb == 0) {
			return null;
		}

		return restoreElementNoCheck(db);
	}

	/**
	 * A zero count restores as null rather than an empty list, and the caller then adds nothing.
	 */
	private static List<XmlDoc.Attribute> attributes(NetworkDataBuffer db) throws Throwable {

		int nb = db.getCompressedInt();
		if (nb == 0) {
			return null;
		}

		List<XmlDoc.Attribute> as = new ArrayList<>(nb);
		for (int i = 0; i < nb; i++) {
			String name = db.getString();
			String value = db.getString();
			as.add(new XmlDoc.Attribute(name, value));
		}
		return as;
	}

	private static List<XmlDoc.Element> elements(NetworkDataBuffer db) throws Throwable {

		int nb = db.getCompressedInt();
		if (nb == 0) {
			return null;
		}

		List<XmlDoc.Element> es = new ArrayList<>(nb);
		for (int i = 0; i < nb; i++) {
			XmlDoc.Element se = restoreElementNoCheck(db);
			es.add(se);
		}
		return es;
	}

	private static XmlDoc.Element restoreElementNoCheck(NetworkDataBuffer db) throws Throwable {

		String name = db.getString();

		XmlDoc.Element e = new XmlDoc.Element(name);

		List<XmlDoc.Attribute> as = attributes(db);
		if (as != null) {
			e.addAllAttributes(as);
		}

		List<XmlDoc.Element> es = elements(db);
		if (es != null) {
			e.addAll(es);
		}

		// The value is read last because save writes it after all sub-elements.
		String v = db.getString();
		e.setValue(v);

		return e;
	}
}
