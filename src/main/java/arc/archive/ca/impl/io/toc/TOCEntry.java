package arc.archive.ca.impl.io.toc;

import arc.archive.ca.impl.Entry;

/**
 * TOCEntry represents a single entry in the Table of Contents
 * 
 * 
 */
public class TOCEntry {

  private Entry _e;
  private long  _startOffset;
  private long  _endOffset;
  private long  _size;

  /**
   * Values are stored as given; no check ties size to the offset range.
   */
  public TOCEntry(Entry e, long startOffset, long endOffset, long size) {
    _e = e;
    _startOffset = startOffset;
    _endOffset = endOffset;
    _size = size;
  }

  /**
   * the entry this data is for
   */
  public Entry entry() {
    return _e;
  }

  /**
   * the offset of the first byte of the entry (after all archive headers)
   */
  public long startOffset() {
    return _startOffset;
  }

  /**
   * the offset past the last byte of the entry
   */
  public long endOffset() {
    return _endOffset;
  }

  /**
   * the size of the entry
   */
  public long size() {
    return _size;
  }

  public String toString() {
    // The end offset is exclusive, so end minus start is the stored span; size is kept separately
    // and is not derived from the offsets here.
    return "[" + startOffset() + "-" + endOffset() + ":" + entry().path() + ": size=" + _size + "]";
  }
}
