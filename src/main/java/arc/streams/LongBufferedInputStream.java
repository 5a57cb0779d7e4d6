/*
 * Adds a read buffer and in-buffer seeking to a LongInputStream. _offset is the underlying
 * position where the buffer starts, or where the next underlying read begins once the buffer is
 * used up. _bidx is the read index within the buffer, so position is their sum while buffered
 * bytes remain. Small reads refill the buffer from the source, and reads at least a buffer long
 * bypass it. A seek inside the unread buffer only moves _bidx; any other seek discards the buffer
 * and seeks the source.
 */
package arc.streams;

import java.io.IOException;

public class LongBufferedInputStream extends LongInputStream {
  private static final long UNKNOWN_LENGTH = -1;

  private LongInputStream _is;
  private long    _length;
  private long    _offset;
  private byte[]          _oneByte  = new byte[1];
  private byte[]          _buffer   = null;
  private int             _bufferLength = 0;
  private int             _bidx     = 0;

  public LongBufferedInputStream(LongInputStream in,int bufferSize) {
    _is     = in;
    _length = in.length();
    _buffer = new byte[bufferSize];
  }

  @Override
public long                 remaining() {
    return _length - position();
  }

  @Override
public long                 length() {return _length;}

  @Override
public String               type() {
    if (_is == null) {return null;}
    return _is.type();
  }

  @Override
public boolean              canSeek() {
    if (_is == null) {
      return false;
    }
    return _is.canSeek();
  }

  @Override
public long                 skip(long n) throws IOException {
    if (canSeek()) {
      long pos  = position() + n;
      long spos = seek(pos);
      // Seek clamps to the length, so the clipped part is deducted: at 90 of 100, skipping 20
      // targets 110, lands at 100 and reports 10.
      return n - (pos - spos);
    }

    if ((_buffer != null) && (_bidx != _bufferLength)) {
      int remain = _bufferLength - _bidx;
      if (n < remain) {
        _bidx += (int) n;
        return n;
      }
      // The buffer is consumed, so _offset moves to its end before the source skips the rest; the
      // count returned includes the buffered bytes.
      _bidx      = _bufferLength;
      _offset    += _bufferLength;
      n          = _is.skip(n - remain);
      _offset    += n;
      n          += remain;
    } else {
      n       = _is.skip(n);
      _offset += n;
    }
    return n;
  }

  @Override
public long                 seek(long pos) throws IOException {
    // When the length is known, positions past it are clamped to it.
    if ((_length != UNKNOWN_LENGTH) && (pos > _length)) {
      pos = _length;
    }
    if (_buffer == null) {
      _offset = pos;
      return pos;
    }

    // If we want to seek to the current position, then nothing needs to be done
    if (pos == position()) {
      return pos;
    }

    // If the position lies within the cached buffer we can get the data
    // from there
    if ((_bidx != _bufferLength) && (pos >= _offset) && (pos < (_offset + _bufferLength))) {
      // The read index becomes the distance from the buffer start; e.g. _offset 200 and pos 230
      // give index 30.
      _bidx = (int) (pos - _offset);
      return pos;
    }

    // If we do have a cache and it is not fully read, then we will have
    // to discard the cache
    if (_buffer != null) {
      _bidx = _bufferLength;
    }

    seekInUnderlyingStream(pos);
    _offset = pos;
    return pos;
  }

  @Override
public long                 position() {
    if ((_buffer != null) && (_bidx != _bufferLength)) {
      return _offset + _bidx;
    } else {
      return _offset;
    }
  }

  @Override
public int                  read() throws IOException{
    int r = read(_oneByte);

    if (r < 0) {return -1;}

    byte b = _oneByte[0];

    // Converts the signed byte to 0..255, since -1 is reserved for end of stream.
    if (b < 0) {
      return b + 256;
    } else {
      return b;
    }
  }

  @Override
public int                  read(byte[] b) throws IOException {
    return read(b,0,b.length);
  }

  @Override
public int                  read(byte[] b,int off,int len) throws IOException {
    // If we have something cached, then use it!
    if ((_buffer != null) && (_bidx < _bufferLength)) {
      int r = readFromCache(b,off,len);
      return r;
    }
    if ((_length != UNKNOWN_LENGTH) && (_offset >= _length)) {
      return -1;
    }
    int optimimumReadSize = _buffer.length;

    if (len >= optimimumReadSize) {
      int r = readFromUnderlyingStream(_offset,b,off,len);

      if (r == -1) {return -1;}
      _offset += r;
      return r;
    } else {
      if (_buffer == null) {
        _buffer = new byte[optimimumReadSize];
      }
      int r = readFromUnderlyingStream(_offset,_buffer,0,optimimumReadSize);

      if (r == -1) {
        return -1;
      }
      _bidx       = 0;
      _bufferLength = r;
      return readFromCache(b,off,len);
    }
  }

  private int readFromCache(byte[] b,int off,int len) {
    int r = _bufferLength - _bidx;

    // Check to see if the cache can fully satisfy the request
    // if not then we will return partial reponse now
    if (r > len) {
      r = len;
    }
    System.arraycopy(_buffer,_bidx,b,off,r);
    _bidx += r;
    // When the buffer is drained, _offset jumps to its end so the position stays continuous: with
    // _offset 0 and 100 buffered bytes, finishing them makes the position 100.
    if (_bidx == _bufferLength) {
      _offset += _bufferLength;
    }
    return r;
  }

  private void seekInUnderlyingStream(long offset) throws IOException {
    // _offset already tracks the source position after each read, so sequential reads skip the
    // seek call.
    if (offset == _offset) {
      return;
    }
    if (_is == null) {
      throw new IOException("Stream has not been set");
    }
    // A source that lands anywhere but the exact offset cannot be used, since the buffered data
    // would be misaligned.
    if (_is.seek(offset) != offset) {
      throw new IOException("Underlying stream cannot seek");
    }
    _offset = offset;
    return;
  }

  private int readFromUnderlyingStream(long offset,byte[] b,int off,int len)
  throws IOException {
    if (_is == null) {
      throw new IOException("Stream has not been set");
    }
    seekInUnderlyingStream(offset);
    return _is.read(b,off,len);
  }

  @Override
public void                 close() throws IOException {
    if (_is != null) { // possible that ::close()called twice
      _is.close();
      _is = null;
    }
    super.close();
  }
}
