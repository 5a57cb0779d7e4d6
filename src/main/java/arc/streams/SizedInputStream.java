package arc.streams;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits an input stream to a certain size. Good for when you want to make sure
 * you're not reading more than x amount from the input. When you "discard" this
 * stream before closing it, the underlying stream is skipped to the end of this
 * SizedInputStream.
 */
public class SizedInputStream extends LongInputStream {

  private InputStream _in;
  private long _size;
  private long _read;
  private boolean _close;

  /** Creates a sized stream with initial position 0. */
  public SizedInputStream(InputStream in, long size) {
    this(in, 0, size);
  }

  /**
   * pos is the starting position relative to this stream, counted against size; size must be
   * non-negative.
   */
  public SizedInputStream(InputStream in, long pos, long size) {
    if (size < 0) throw new AssertionError("Incorrect stream size: " + size);
    _in = in;
    _size = size;
    _read = pos;
    _close = true;
  }

  public SizedInputStream(InputStream in, long size, IoPerformanceHints phs) {
    this(in, size);
    setPerformanceHints(phs);
  }

  public void setPropagateClose(boolean on) {
    _close = on;
  }

  @Override
  public long position() throws IOException {
    return _read;
  }

  @Override
  public boolean canSeek() {
    if (_in instanceof LongInputStream) {
      LongInputStream lis = (LongInputStream) _in;
      return lis.canSeek();
    }
    return false;
  }

  /**
   * Seeks the underlying stream relative to the start of this sized stream,
   * or skips forward if it cannot seek. This assumes the underlying stream
   * does not have the SizedInputStream within it at another position.
   */
  @Override
  public long seek(long pos) throws IOException {
    // The requested position is relative to the start of this stream.
    if (pos == _read) return _read;

    boolean needToSkip = true;
    if (_in instanceof LongInputStream) {
      LongInputStream lis = (LongInputStream) _in;
      if (lis.canSeek()) {
        long spos = lis.position();
        // An underlying position of -1 is treated as 0.
        if (spos == -1) {
          spos = 0;
        }
        else if (spos < 0) {
          throw new IOException("Invalid stream position: " + spos);
        }

        // rpos is where this stream's position 0 lies in the underlying stream, e.g. underlying
        // 150 with 50 read gives 100.
        long rpos = spos - _read;
        if (pos >= _size) {
          throw new IOException(
              "Attempt to seek past end of stream (size=" + _size + "): " + pos);
        }
        // The underlying position returned is translated back to this stream's coordinates.
        spos = lis.seek(rpos + pos) - rpos;
        _read = spos;
        needToSkip = false;
      }
    }
    if (needToSkip) {
      // Without seeking only forward moves are possible, done by skipping d bytes.
      long d = pos - _read;
      if (d < 0) {
        throw new IOException(
            "Cannot seek backwards in underlying non-seekable stream");
      }
      StreamUtil.skipFully(_in, d);
      _read += d;
    }
    return _read;
  }

  @Override
  public boolean canDuplicate() {
    if (_in instanceof LongInputStream) {
      LongInputStream is = (LongInputStream) _in;
      return is.canDuplicate();
    }
    return super.canDuplicate();
  }

  /**
   * Even if the parent stream can be duplicated, the size is the remaining
   * amount of the stream, and the position is 0.
   */
  @Override
  public LongInputStream duplicate() throws Throwable {
    if (_in instanceof LongInputStream) {
      LongInputStream is = (LongInputStream) _in;
      // The duplicate starts at position 0 with only the remaining bytes as its size.
      SizedInputStream sis = new SizedInputStream(is.duplicate(), _size - _read);
      sis.setPropagateClose(true);
      return sis;
    }
    return super.duplicate();
  }

  @Override
  public long skip(long n) throws IOException {
    if (_in == null) {
      return 0;
    }
    // Never skips past size, so the enclosing stream keeps its position.
    if (n > _size - _read) {
      // Restrict us to the length of the stream
      n = _size - _read;
      if (n == 0) return 0;
    }
    long nb = _in.skip(n);
    _read += nb;
    return nb;
  }

  @Override
  public int read(byte[] data, int off, int length) throws IOException {
    if (_in == null) {
      return -1;
    }
    if (_read == _size) {
      // size == 0 fits here
      return -1;
    }
    // Either no limit or len within limit
    if ((_size != -1) && (_read + length > _size)) length = (int) (_size - _read);
    int r = StreamUtil.readToLength(_in, data, off, length);
    if (r == -1) {
      // End of data before size is reached is an error for a bounded stream, so truncated input is
      // not mistaken for a complete one.
      if (_size == -1) {
        return -1;
      }
      else {
        String msg = "End of stream found (EOF). Attempting to read "
            + length + " byte(s). "
            + "Read " + _read + " byte(s) so far. "
            + "Expected to read a total of " + _size + " byte(s)";
        throw new EOFException(msg);
      }
    }
    else if (r < -1) {
      // This “should never happen”
      throw new IOException(
          "Underlying stream indicated it has read less than -1 bytes: " + r);
    }
    _read += r;
    return r;
  }

  @Override
  public int read() throws IOException {
    if (_read == _size) {
      return -1;
    }
    int r = _in.read();
    if (r >= 0) {
      _read++;
    }
    return r;
  }

  @Override
  public long remaining() {
    if (_in == null) {
      return 0;
    }
    return _size - _read;
  }

  @Override
  public long length() {
    if (_in == null) {
      return 0;
    }
    return _size;
  }

  /**
   * Discards all remaining data in the stream. If a stream knows how to
   * efficiently do this, it should override it.
   */
  @Override
  public void discard() throws IOException {
    // Skips the rest in the underlying stream so that stream is left positioned just past this
    // one.
    long remaining = remaining();
    if (remaining > 0) {
      StreamUtil.skipFully(_in, remaining);
      _read = _size;
    }
  }

  @Override
  public File file() {
    if (_in == null) {
      return null;
    }
    if (_in instanceof LongInputStream) {
      LongInputStream lis = (LongInputStream) _in;
      return lis.file();
    }
    return null;
  }

  @Override
  public void setDeleteOnClose(boolean del) {
    if (_in == null) {
      return;
    }
    if (_in instanceof LongInputStream) {
      LongInputStream lis = (LongInputStream) _in;
      lis.setDeleteOnClose(del);
    }
  }

  @Override
  public void close() throws IOException {
    closeThisStream();
  }

  private void closeThisStream() throws IOException {
    if (_in != null) {
      // With propagate close off, the underlying stream stays open but this stream stops using it.
      if (_close) {
        _in.close();
      }
      _in = null;
    }
  }

  /**
   * Replaces the underlying stream, taking the new stream's full length as size.
   */
  protected void reopen(LongInputStream in, long pos) throws IOException {
    closeThisStream();
    _in = in;
    _read = pos;
    _size = in.length();
  }

}
