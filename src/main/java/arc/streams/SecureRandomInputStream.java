package arc.streams;

import java.io.IOException;
import java.security.SecureRandom;

/** Generates random data lazily. Extremely good for testing. */
public class SecureRandomInputStream extends LongInputStream {

  private long _length;
  private long _read;
  private byte[] _oneByte = new byte[1];
  private SecureRandom _r;

  public SecureRandomInputStream() {
    this(Long.MAX_VALUE);
  }

  public SecureRandomInputStream(long length) {
    _length = length;
    _r = new SecureRandom();
  }

  @Override
  public long remaining() {
    return _length - _read;
  }

  @Override
  public long length() {
    return _length;
  }

  @Override
  public int read() throws IOException {
    _r.nextBytes(_oneByte);
    // Returns a signed byte, so values may be negative, which callers can mistake for end of
    // stream.
    return _oneByte[0];
  }

  @Override
  public int read(byte[] data, int idx, int size) throws IOException {
    // With offset 0 the whole array is filled regardless of size.
    if (idx == 0) {
      _r.nextBytes(data);
    }
    else {
      byte[] bs = new byte[size];
      _r.nextBytes(bs);
      System.arraycopy(bs, 0, data, idx, size);
    }
    return size;
  }

}
