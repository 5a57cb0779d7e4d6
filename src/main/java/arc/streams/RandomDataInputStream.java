/*
 * Produces a fixed number of pseudo-random bytes from a Random and feeds each returned byte into a
 * CheckSum, so checkSum() covers exactly the data handed out so far. _idx counts the bytes
 * produced against _length.
 */
package arc.streams;

import arc.utils.CheckSum;

import java.io.IOException;
import java.util.Random;

/**
 * Generates random data of a specified amount. This is
 * good for testing.
 */
public class RandomDataInputStream extends LongInputStream {

  private Random _r;
  private CheckSum _cs;
  private long _idx = 0;
  private long _length;

  public RandomDataInputStream(long length) {
    this(length, new Random());
  }

  public RandomDataInputStream(long length, Random r) {
    _length = length;
    _r = r;
    _cs = new CheckSum();
  }

  @Override
  public Long checkSum() {
    return _cs.getValue();
  }

  @Override
  public int read(byte[] randomData, int off, int len) throws IOException {
    if (_idx == _length) {
      return -1;
    }

    if (_length == -1) {
      return -1;
    }

    // Clamps the last read to what remains, e.g. length 10 at index 8 with len 4 returns 2 bytes,
    // and the next call returns -1.
    if (_idx + len > _length) {
      len = (int) (_length - _idx);
    }
    _idx += len;
    byte[] rb = new byte[len];
    _r.nextBytes(rb);
    System.arraycopy(rb, 0, randomData, off, len);
    _cs.update(randomData, off, len);
    return len;
  }

  @Override
  public int read() throws IOException {
    if (_idx == _length) {
      return -1;
    }
    _idx++;
    int b = _r.nextInt(0x100);
    _cs.update(b);
    return b;
  }

  @Override
  public long length() {
    return _length;
  }

  @Override
  public long remaining() {
    return _length - _idx;
  }

}
