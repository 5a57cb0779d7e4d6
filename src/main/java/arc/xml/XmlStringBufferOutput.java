/*
 * Collects output text in memory; mark saves the current length so resetToMark can drop later
 * appends, and stream returns the text as UTF-8 bytes.
 */
package arc.xml;

import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;

import java.io.ByteArrayInputStream;

public class XmlStringBufferOutput implements XmlOutput {
	private StringBuilder _sb;
	private int _mark;

	public XmlStringBufferOutput(int alloc) {
		_sb = new StringBuilder(alloc);
	}

	// Copy ctor
	public XmlStringBufferOutput(XmlStringBufferOutput ob) {
		_sb = new StringBuilder(ob.length());
		// The copy takes the other buffer's text but not its mark, which starts at 0.
		_sb.append(ob.document());
	}

	@Override
	public void append(String data) {
		_sb.append(data);
	}

	@Override
	public void close() throws Throwable { } // nothing to close

	@Override
	public int capacity() {
		return _sb.capacity();
	}

	public void ensureCapacity(int capacity) {
		_sb.ensureCapacity(capacity);
	}

	public void mark() {
		_mark = _sb.length();
	}

	public void resetToMark() {
		// Truncates to the saved length; with no mark set, or after clear, this empties the
		// buffer.
		_sb.setLength(_mark);
	}

	public int length() {
		return _sb.length();
	}

	public String document() {
		return _sb.toString();
	}

	public void clear() {
		_sb.setLength(0);
		_mark = 0;
	}

	public XmlOutput duplicate() {
		return new XmlStringBufferOutput(this);
	}

	@Override
	public LongInputStream stream() throws Throwable {
		
		byte[] sb = document().getBytes("UTF-8");
		// The size is the UTF-8 byte count, not the char count: "é" is one char but two bytes.
		return new SizedInputStream(new ByteArrayInputStream(sb), sb.length);
	}

}
