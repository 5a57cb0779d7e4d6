/*
 * Rebuilds an XmlDoc.Element tree from the byte stream written by XmlBinaryWriter. Each record
 * starts with one of that class's type bytes. load requires the first record to open an element,
 * and loadElement then reads records recursively, adding children, until the matching pop byte
 * closes it.
 */
package arc.xml;

import arc.io.NetworkDataBuffer;

public class XmlBinaryDoc {

	public XmlDoc.Element load(byte[] data) throws Throwable {

		return load(data, 0, data.length);
	}

	/**
	 * Reads only the given slice of the array, so a writer's data(), dataOffset() and dataLength()
	 * can be passed straight in.
	 */
	public XmlDoc.Element load(byte[] data, int off, int length) throws Throwable {

		NetworkDataBuffer db = new NetworkDataBuffer(data, off, length);
		byte type = db.getByte();
		switch (type) {
			case XmlBinaryWriter.TYPE_PUSH_ELEMENT :
				return loadElement(db, true);
			case XmlBinaryWriter.TYPE_PUSH_ELEMENT_NO_ATTR :
				return loadElement(db, false);
			default :
				throw new Exception("Binary XML: unexpected type: " + type);
		}
	}

	private void loadAttributes(NetworkDataBuffer db, XmlDoc.Element e) throws Throwable {

		// The count is of strings, names and values together, as XmlBinaryWriter writes it, so the
		// loop steps by two: a count of 4 reads two attributes.
		int alen = db.getCompressedInt();
		for (int i = 0; i < alen; i += 2) {
			String aname = db.getString();
			String avalue = db.getString();
			e.add(new XmlDoc.Attribute(aname, avalue));
		}
	}

	private XmlDoc.Element loadElement(NetworkDataBuffer db, boolean attributes) throws Throwable {

		String name = db.getString();
		XmlDoc.Element e = new XmlDoc.Element(name);
		if (attributes) {
			this.loadAttributes(db, e);
		}

		// Load elements
		boolean loading = true;
		// Each nested push recurses and returns after its own pop, so this loop ends only on the
		// pop that belongs to this element.
		while (loading) {
			byte type = db.getByte();
			switch (type) {
				case XmlBinaryWriter.TYPE_PUSH_ELEMENT : {
					XmlDoc.Element se = loadElement(db, true);
					e.add(se);
					break;
				}
				case XmlBinaryWriter.TYPE_PUSH_ELEMENT_NO_ATTR : {
					XmlDoc.Element se = loadElement(db, false);
					e.add(se);
					break;
				}
				case XmlBinaryWriter.TYPE_POP_ELEMENT :
					loading = false;
					break;
				case XmlBinaryWriter.TYPE_ELEMENT_NO_ATTR_NO_VALUE : {
					String ename = db.getString();
					e.add(new XmlDoc.Element(ename));
					break;
				}
				// Leaf records carry the name, then attributes, then the value, in the order
				// XmlBinaryWriter.add writes them.
				case XmlBinaryWriter.TYPE_ELEMENT_NO_VALUE : {
					String ename = db.getString();
					XmlDoc.Element se = new XmlDoc.Element(ename);
					this.loadAttributes(db, se);
					e.add(se);
					break;
				}
				case XmlBinaryWriter.TYPE_ELEMENT_NO_ATTR_VALUE : {
					String ename = db.getString();
					XmlDoc.Element se = new XmlDoc.Element(ename);
					String v = db.getString();
					se.setValue(v);
					e.add(se);
					break;
				}
				case XmlBinaryWriter.TYPE_ELEMENT_VALUE : {
					String ename = db.getString();
					XmlDoc.Element se = new XmlDoc.Element(ename);
					this.loadAttributes(db, se);
					String v = db.getString();
					se.setValue(v);
					e.add(se);
					break;
				}
				// Value records go through appendValue rather than setValue, since the writer
				// emits this same record for both its setValue and appValue.
				case XmlBinaryWriter.TYPE_VALUE : {
					String v = db.getString();
					e.appendValue(v);
					break;
				}
			}
		}
		return e;
	}
}
