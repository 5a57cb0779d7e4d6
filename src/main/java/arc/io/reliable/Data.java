/*
 * Holds one piece of a message, identified by channel, message id and byte offset, with its bytes
 * optionally held in an array. Reading advances a position and calls the reachedEndOfData hook
 * when the position meets the length. Subclasses override that hook and discard. Pieces sort by
 * channel, then message, then offset, and the end-of-data offset sorts after every other offset of
 * the same message.
 */
package arc.io.reliable;

import java.io.IOException;
import java.io.OutputStream;

public class Data
  implements Comparable<Data>
{
  /**
   * Offset used for an end-of-data piece; compareTo ranks it above every other offset.
   */
  public static final long OFFSET_EOD = Long.MAX_VALUE;

  private Transport _t;
  private long      _channel;
  private long      _message;
  private long      _offset;
  private byte[]    _b;
  /**
   * Read position. remaining() subtracts it from _length, so _length serves as an end position.
   */
  private int       _off;
  private int       _length;

  public Data(
    long channel,
    long message,
    long offset
  ) {
    this(channel,message,offset,null,0,0);
  }

  public Data(
    long   channel,
    long   message,
    long   offset,
    byte[] b,
    int    off,
    int    length
  ) {
    _channel = channel;
    _message = message;
    _offset  = offset;
    _b       = b;
    _off     = off;
    _length  = length;
  }

  public Transport transport(
  ) {
    return _t;
  }

  protected void setTransport(
    Transport t
  ) {
    _t = t;
  }

  public long channel(
  ) {
    return _channel;
  }

  public long message(
  ) {
    return _message;
  }

  public long offset(
  ) {
    return _offset;
  }

  /**
   * Compares identity only (channel, message, offset), not the bytes.
   */
  public boolean equals(
    Data d
  ) {
    if (_channel != d._channel) return false;
    if (_message != d._message) return false;
    return _offset == d._offset;
  }

  public int position(
  ) {
    return _off;
  }

  public int remaining(
  ) {
    return _length-_off;
  }

  public int bufferLength(
  ) {
    return _length;
  }

  public void copyTo(
    OutputStream os
  ) throws IOException {
    // An empty piece writes nothing and leaves the position unchanged.
    if (_length == 0) return;
    os.write(_b,_off,_length);
    _off = _length;
  }

  public void skip(
    int n
  ) throws IOException {
    _off += n;
  }

  public int read(
  ) throws IOException {
    if (_off >= _length) return -1;
    int v = _b[_off];
    // Advancing through read(int) fires reachedEndOfData when this was the last byte.
    read(1);
    // Java bytes are signed, so a stored -1 is returned as 255, keeping results in 0 to 255.
    if (v < 0) {
      return 256 + v;
    } else {
      return v;
    }
  }

  public int read(
    byte[] b,
    int    off,
    int    length
  ) throws IOException {
    int remain = _length-_off;
    if (remain == 0) return -1;
    // The request is clamped to what is left; with 10 bytes left, asking for 64 copies 10.
    if (length > remain) length = remain;
    System.arraycopy(_b,_off,b,off,length);
    read(length);
    return length;
  }

  protected void read(
    int nb
  ) throws IOException {
    _off += nb;
    // Equality is checked only here, and skip advances _off without calling this, so skipping to
    // the end does not fire the hook.
    if (_off == _length) {
      reachedEndOfData(_length);
    }
  }

  protected void reachedEndOfData(
    int length
  ) throws IOException {
  }

  public void discard(
  ) throws IOException {
  }

  public int compareTo(
    Data o
  ) {
    if (_channel < o._channel) {
      return -1;
    }
    if (_channel > o._channel) {
      return 1;
    }
    if (_message < o._message) {
      return -1;
    }
    if (_message > o._message) {
      return 1;
    }
    if (o._offset == OFFSET_EOD) {
      if (_offset == OFFSET_EOD) {
        return 0;
      } else {
        return -1;
      }
    }
    if (_offset == OFFSET_EOD) {
      return 1;
    }
    if (_offset < o._offset) {
      return -1;
    }
    if (_offset > o._offset) {
      return 1;
    }
    return 0;
  }

  public String toString(
  ) {
    return "DATA: ["+_channel+", "+_message+", "+_offset+"]";
  }

}
