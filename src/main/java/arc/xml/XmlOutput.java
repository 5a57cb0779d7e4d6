package arc.xml;

import arc.streams.LongInputStream;

/**
 * This interface defines a way to collect and archive xml data which can
 * be accessed in an i/o stream. The mark/resetToMark method pair provides
 * a way to rollback an operation (for example, canceling a document).
 *
 */
public interface XmlOutput {

  /**
   * Clear the xml data in the stream to 0 length.
   */
  void clear() throws Throwable;

  
  /**
   * Return the capacity of the stream.
   */
  int capacity() throws Throwable;


  /**
   * Ensure the capacity of the stream.
   */
  void ensureCapacity(int capacity) throws Throwable;


  /**
   * Append the data to the Xml stream.
   */
  void append(String data) throws Throwable;


  /**
   * Mark the current end of the stream.
   */
  void mark() throws Throwable;


  /**
   * Reset the xml stream to the mark position. If the stream is invoked without
   * a mark, this method is ignored.
   */
  void resetToMark() throws Throwable;


  /**
   * Close the xml stream. 
   */
  void close() throws Throwable;


  /**
   * Returns an input stream of the data added to the stream. 
   */
  LongInputStream stream() throws Throwable;

}
