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
    if (remaining() <= 0) {
      return -1;
    }
    _r.nextBytes(_oneByte);
    _read++;
    // Returns the byte as an unsigned value in the range 0-255.
    return _oneByte[0] & 0xFF;
  }

  @Override
  public int read(byte[] data, int idx, int size) throws IOException {
    if (size == 0) {
      return 0;
    }
    long rem = remaining();
    if (rem <= 0) {
      return -1;
    }
    if (size > rem) {
      size = (int) rem;
    }
    // With offset 0 and a size covering the whole array, the array is filled directly.
    if (idx == 0 && size == data.length) {
      _r.nextBytes(data);
    }
    else {
      byte[] bs = new byte[size];
      _r.nextBytes(bs);
      System.arraycopy(bs, 0, data, idx, size);
    }
    _read += size;
    return size;
  }

}
