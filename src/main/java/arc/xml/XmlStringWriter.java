package arc.xml;

import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;

import java.io.ByteArrayInputStream;

/**
 * A implementation of an XmlStringEncodedWriter for String writing.
 * Documents are written to an internal StringBuffer.
 *
 * <p> The writing of a complete XmlDoc.Element can be represented as a tree of 
 * push/add/pop operations. Leaf nodes are element represented by just
 * value operations.  In this scheme add operations are simple a short
 * hand way for a value operation wrapped in a push/pop.
 *
 * <p> As each element is written a check is performed to determine if an xml
 * namespace declaration is required.  If the namespace is declared in an
 * ancestor or in the current element then an additional declaration is not
 * added.
 *
 * @see arc.xml.XmlWriter         
 * @see arc.xml.XmlDoc
 */
public class XmlStringWriter extends XmlStringEncodedWriter {

  /**
   * Creates an UTF8 encoded XML writer
   */
  public XmlStringWriter() {
    this(UTF_8);
  }

  /**
   * Creates an UTF8 encoded XML writer
   * @param allocSize the initial  size if the internal buffer
   */
  public XmlStringWriter(int allocSize) {
    this(UTF_8,allocSize);
  }
  
  /**
   * Creates an UTF8 encoded XML writer. The encoding argument is ignored.
   *
   * @param encoding Not used
   */
  public XmlStringWriter(String encoding) {
    // The encoding argument is ignored. The writer always uses UTF-8 with the default 1024
    // allocation.
    this(UTF_8,0);
  }

  /** An xml element/document writer.
   *
   * @param encoding Any IANA character set.
   * @param allocSize The initial size of the in memory array.
   */
  public XmlStringWriter(String encoding,int allocSize) {
    super(encoding);

    // Zero means 1024. A negative size makes the StringBuffer constructor throw.
    if (allocSize == 0) {
      allocSize = 1024;
    }
    _alloc = allocSize;
    _dw = new StringBuffer(allocSize);
  }
  
  /**
   * Returns the document as a string.  If the curent document contexts is not closed
   * then the pop method will be invorked to close to close all open elements.
   *
   * @return The document in string form.
   */
  public String document() throws Throwable {
    // Any open elements are closed first. Writing after this call appends text after those end
    // tags.
    popAll();
    return _dw.toString();
  }

  /**
   * Clears the document removing any contexts.  If the buffer has not grown
   * beyond the initial allocation size it is reused, otherwise a fresh buffer
   * of the initial allocation size is created.
   */
  @Override
  public void clear() throws Throwable {
    super.clear();
    // A buffer that has grown beyond the initial allocation is replaced rather than cleared, so
    // the larger memory is released.
    if (_dw.capacity() <= _alloc) {
      _dw.setLength(0);
    } else {
      _dw = new StringBuffer(_alloc);
    }
    _mark = 0;
  }
  
  /**
   * Returns the current size of the current capacity of the document array.
   *
   * @return The current doc size
   */
  public int capacity() { return _dw.capacity(); }
  
  /**
   * Sets the current capity of the current document array.  If the specified capity
   * is smaller than the current document then nothing will be done.
   *
   * @param capacity The specified capity.
   */
  public void ensureCapacity(int capacity) {
    _dw.ensureCapacity(capacity);
  }

  // Used to make a writer into a NullOp.
  @Override
  public void setDiscard(boolean to) { _discard = to; }

  /** Defines a mark to set/reset any changes that are stored in this writer.
    */
  @Override
  public void mark() {
    super.mark();
    // Records the buffer length together with the stack depth recorded by the superclass, so a
    // reset rewinds both.
    _mark = _dw.length();
  }

  /** Reset the the last mark.  By default the last mark is empty.
    */
  @Override
  public void resetToMark() {
    super.resetToMark();
    // Text written since the mark is discarded by truncating the buffer.
    _dw.setLength(_mark);
  }
  
  /**
   * @return true if the internal buffer is null.
   */
  public boolean discarded() {
    if (_dw == null) {
      return true;
    }
    return false;
  }
  
  /**
    * Invoked by the finalize method. Does nothing.
    */
  public void discard() {
  }
  
  @Override
  protected void finalize() throws Throwable {
    discard();
    super.finalize();
  }
  
  /**
   * Some sanity methods to quickly eliminate any unsafe xml values in a string
   * by using the current writer document version semantics.
   *
   * <p> This method is the equivalent to the following sequence.
   * <pre>
   * <code>
   * XmlStringWriter sw = new XmlStringWriter();
   * sw.appendSafeValue(value);
   * return sw.document();
   * </code>
   * </pre>
   *
   * @param value A string value
   * @return The document safe version of the value
   * @see arc.xml.XmlDoc.Element#value
   */
  public static String safeValue(String value) throws Throwable {
    // A fresh writer is used, so filtering follows the writer's default version, not any header
    // version.
    XmlStringWriter sw = new XmlStringWriter();
    sw.appendSafeValue(value);
    return sw.document();
  }
  
  @Override
  protected void appendToDoc(String s) {
    // In discard mode nothing reaches the buffer, but push and pop still update the element stack.
    if (_discard) {
      return;
    }
    _dw.append(s);
  }
  
  public LongInputStream stream() throws Throwable {
    // The bytes are always UTF-8, whatever encoding string was given to the constructor.
    byte[] sb = document().getBytes("UTF-8");
    return new SizedInputStream(new ByteArrayInputStream(sb),sb.length);
  }

  /**
   * {@inheritDoc}
   *
   * @return "text/xml";
   */
  @Override
  public String streamMimeType() { return "text/xml"; }

  private StringBuffer _dw;
  private int _alloc;
  private int _mark;
  private boolean _discard = false;
}
