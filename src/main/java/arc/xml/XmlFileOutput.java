package arc.xml;

import arc.streams.LongInputStream;
import arc.utils.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
* This class writes data to a file, truncating any existing content at
* construction. The encoding type is set to utf-8 by default but a specific
* encoding can be specified at construction.
*
*/

public class XmlFileOutput implements XmlOutput {
 

  public XmlFileOutput(File f) throws Throwable {
    this(f, "utf-8");
  }

  /**
   * An existing file is truncated; "rw" mode creates the file when it is missing.
   */
  public XmlFileOutput(File f, String charset) throws Throwable {

    boolean truncate=false;
    if (FileUtil.exists(f)) {
      truncate=true;
    }

    _raf = new RandomAccessFile(f, "rw");
    if (truncate) {
      _raf.setLength(0);
    }

    _mark = -1;
    // _length counts bytes already written to the file, and _bidx counts bytes held in the
    // 1024-byte buffer. The logical size is their sum.
    _buffer = new byte[1024];
    _bidx = 0;
    _length=0;

    _cs = Charset.forName(charset);
  }


  public void append(String data) throws Throwable {
    
    ByteBuffer bb = _cs.encode(data);

    // Uses limit rather than the array length, because the encoder's backing array can be longer
    // than the encoded bytes.
    append(bb.array(), bb.limit());
  }


  private void flush() throws Throwable {
    if (_bidx == 0) return;
    _raf.write(_buffer, 0, _bidx); 
    _length += _bidx;
    _bidx = 0;
  }

 
  private void append(byte[] data, int length) throws Throwable {

    // Data larger than the buffer is written directly. Flushing first keeps the byte order.
    if (length > _buffer.length) {
      // flush buffer, dump data to raf directly
      flush(); 
      // write data
      _raf.write(data, 0, length);
      _length += length;
      return;
    } 

    // For example, with _bidx=1000 and length=100, the 1000 buffered bytes are flushed and then
    // the 100 are buffered.
    if (length > _buffer.length - _bidx) {
      // flush buffer
      flush();
    }
    System.arraycopy(data, 0, _buffer, _bidx, length);
    _bidx += length;     
  }


  public int capacity() throws Throwable {
    return Integer.MAX_VALUE;
  }


  public void clear() throws Throwable {
    _bidx = 0;
    _length = 0;
    _mark = -1;
    _raf.setLength(0);
    _raf.seek(0);
  }


  public void close() throws Throwable {
    // Flushing before close ensures buffered bytes reach the file.
    flush();
    _raf.close();
  }

  public void ensureCapacity(int capacity) throws Throwable {
  }


  public void mark() throws Throwable {
    // The mark is a logical position that includes unflushed bytes.
    _mark = _length + _bidx;
  }

  
  /**
   * A mark inside the file truncates it. A mark inside the buffer trims _bidx, for example
   * _length=1024, _bidx=10, mark=1030 gives _bidx=6. The mark is cleared afterwards, so each mark
   * can be reset to once.
   */
  public void resetToMark() throws Throwable {
    if (_mark == -1) return;

    if (_mark == _length) {
      // buffer is empty
      _bidx = 0;
    } else if (_mark < _length) {
      // the file is advanced beyond the mark point
      _raf.setLength(_mark);
      _raf.seek(_mark);
      _length = _mark;
      _bidx = 0;
    } else {
      _bidx = (int)(_mark - _length);
    }

    _mark = -1;
  } 


  public LongInputStream stream() throws Throwable {
    throw new Exception("Not implemented");
  }


  private RandomAccessFile _raf;
  private long _mark;
  private int _bidx;
  private byte[] _buffer;
  private long _length;
  private Charset _cs;
}
