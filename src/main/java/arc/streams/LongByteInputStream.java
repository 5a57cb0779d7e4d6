/*
 * Serves a window of a byte array as a seekable LongInputStream. _bidx is the window start in the
 * array, _idx is the absolute read index and _len is the window length. Positions reported and
 * accepted are relative to the window start.
 */
package arc.streams;

import java.io.IOException;

public class LongByteInputStream extends LongInputStream {
  private int   _bidx;
  private int   _idx;
  private byte[] _data;
  private int   _len;

  public LongByteInputStream(byte[] data) {
    _data = data;
    _idx = 0;
    _bidx = 0;
    _len = data.length;
  }

  public LongByteInputStream(byte[] data,int len) {
    _data = data;
    _idx = 0;
    _bidx = 0;
    _len = len;
  }

  public LongByteInputStream(byte[] data,int off,int len) {
    _data = data;
    _idx  = off;
    _bidx = off;
    _len  = len;
  }

  public byte[] data() {return _data;}

  @Override
public boolean canSeek() {return true;}

  @Override
public long seek(long pos) throws IOException {
    // Valid positions run from 0 to _len - 1; seeking to the end itself is rejected.
    if ((pos < 0) || (pos >= _len)) {
      throw new IOException("Attempt to seek past end of binary stream: " +
                            "seeking to pos " + pos + ", " +
                            "when maxmimum position is: " + ( _len -1));
    }
    // With a window starting at array offset 10, seeking to 5 sets _idx to 15 and returns 5.
    _idx = _bidx + (int) pos;
    return _idx - _bidx;
  }

  @Override
public long position() throws IOException {return _idx - _bidx;}

  /**
   * Bytes left in the window: its end, _bidx + _len, minus _idx.
   */
  @Override
public int available() {return (_len - _idx) + _bidx;}

  @Override
public int read() throws IOException{
    if (_idx == _bidx + _len) {
      return -1;
    }
    int v = _data[_idx++];

    if (v < 0) {
      return 256 + v;
    } else {
      return v;
    }
  }

  @Override
public int read(byte[] data,int off,int length) throws IOException{
    if (_idx == _bidx + _len) {
      return -1;
    }

    int remain = available();
    int rsize;

    // A request longer than what is left is cut to what remains.
    if (length > remain) {
      rsize = remain;
    } else {
      rsize = length;
    }
    System.arraycopy(_data,_idx,data,off,rsize);
    _idx += rsize;
    return rsize;
  }

  @Override
public long skip(long n) throws IOException {
    long remaining = remaining();

    if (n > remaining) {
      n = remaining;
    }
    _idx += n;
    return n;
  }

  @Override
public long remaining() {return available();}

  @Override
public long length() {return _len;}
}
