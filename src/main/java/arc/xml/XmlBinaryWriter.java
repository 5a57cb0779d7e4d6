/*
 * Turns XmlWriter calls into a compact byte stream for XmlBinaryDoc to load. Every call appends
 * one record: a type byte, the element name and, as needed, an attribute count with its strings
 * and a value. push opens an element that later records nest under until a pop record. _depth
 * counts open pushes so popAll can close them all, and data(), dataOffset() and dataLength()
 * expose the bytes written.
 */
package arc.xml;

import arc.io.NetworkDataBuffer;

public class XmlBinaryWriter extends XmlWriter {

	public static final String MIME_TYPE = "application/arc.binary-xml";

	/**
	 * Record codes shared with XmlBinaryDoc, which switches on them when reading; changing a value
	 * here changes the stream format.
	 */
	public static final byte TYPE_PUSH_ELEMENT = 1;
	public static final byte TYPE_PUSH_ELEMENT_NO_ATTR = 2;
	public static final byte TYPE_POP_ELEMENT = 3;
	public static final byte TYPE_ELEMENT_NO_ATTR_NO_VALUE = 4;
	public static final byte TYPE_ELEMENT_NO_VALUE = 5;
	public static final byte TYPE_ELEMENT_NO_ATTR_VALUE = 6;
	public static final byte TYPE_ELEMENT_VALUE = 7;
	public static final byte TYPE_VALUE = 8;

	private NetworkDataBuffer _db;
	private int _depth;

	public XmlBinaryWriter() {

		this(256);
	}

	public XmlBinaryWriter(int size) {

		_db = new NetworkDataBuffer(size);
	}

	@Override
    public void add(XmlDoc.Element e, boolean self) throws Throwable {

		if (self) {
			if (e.hasSubElements()) {
				this.push(e.qname(), e.attributeArray());
				for (XmlDoc.Element se : e.elements()) {
					this.add(se, true);
				}
				this.pop();
			} else {
				this.add(e.qname(), e.attributeArray(), e.value());
			}
		} else {
			for (XmlDoc.Element se : e.elements()) {
				this.add(se, true);
			}
		}
	}

	@Override
	public void push(String element, String[] attributes) throws Throwable {

		// A null or empty attribute array selects the shorter record with no count.
		if (attributes == null || attributes.length == 0) {
			_db.putByte(TYPE_PUSH_ELEMENT_NO_ATTR);
			_db.put(element);
		} else {
			_db.putByte(TYPE_PUSH_ELEMENT);
			_db.put(element);
			// The count is the array length, names and values together, which XmlBinaryDoc reads
			// back by stepping in pairs.
			_db.putHighlyCompressedInt(attributes.length);
			if (attributes != null) {
				for (String a : attributes) {
					_db.put(a);
				}
			}
		}
		// Depth is incremented here and decremented by each pop.
		_depth++;
	}

	@Override
	public void add(String element) throws Throwable {

		_db.putByte(TYPE_ELEMENT_NO_ATTR_NO_VALUE);
		_db.put(element);
	}

	@Override
	public void add(String element, String[] attributes) throws Throwable {

		if (attributes == null || attributes.length == 0) {
			_db.putByte(TYPE_ELEMENT_NO_ATTR_NO_VALUE);
			_db.put(element);
		} else {
			_db.putByte(TYPE_ELEMENT_NO_VALUE);
			_db.put(element);
			_db.putHighlyCompressedInt(attributes.length);
			if (attributes != null) {
				for (String a : attributes) {
					_db.put(a);
				}
			}
		}
	}

	@Override
	public void add(String element, String[] attributes, String value) throws Throwable {

		// Picks one of four record codes by whether attributes and a value are present, so the
		// reader knows which fields follow the name.
		if (attributes == null || attributes.length == 0) {
			if (value == null) {
				_db.putByte(TYPE_ELEMENT_NO_ATTR_NO_VALUE);
				_db.put(element);
			} else {
				_db.putByte(TYPE_ELEMENT_NO_ATTR_VALUE);
				_db.put(element);
			}
		} else {
			if (value == null) {
				_db.putByte(TYPE_ELEMENT_NO_VALUE);
				_db.put(element);
			} else {
				_db.putByte(TYPE_ELEMENT_VALUE);
				_db.put(element);
			}
			_db.putHighlyCompressedInt(attributes.length);
			if (attributes != null) {
				for (String a : attributes) {
					_db.put(a);
				}
			}
		}
		// The value goes after the attributes, the order in which XmlBinaryDoc reads them.
		if (value != null) {
			_db.put(value);
		}
	}

	@Override
	public void setValue(String value, boolean removeUnsafe) throws Throwable {

		// setValue and appValue both emit the same value record for the element currently open,
		// and the reader appends it.
		_db.putByte(TYPE_VALUE);
		_db.put(value);
	}

	@Override
	public void appValue(String value) throws Throwable {

		_db.putByte(TYPE_VALUE);
		_db.put(value);
	}

	@Override
	public void pop() throws Throwable {

		_db.putByte(TYPE_POP_ELEMENT);
		_depth--;
	}

	@Override
	public void popAll() throws Throwable {

		// Writes one pop record per element still open, so every push in the stream has its
		// closing record.
		while (_depth > 0) {
			_db.putByte(TYPE_POP_ELEMENT);
			_depth--;
		}
	}

	/**
	 * Pass together with dataOffset and dataLength to XmlBinaryDoc.load to read the records back.
	 */
	public byte[] data() {

		return _db.data();
	}

	public int dataOffset() {

		return _db.dataOffset();
	}

	public int dataLength() {

		return _db.dataLength();
	}

	@Override
	public String streamMimeType() {
		return MIME_TYPE;
	}
}
