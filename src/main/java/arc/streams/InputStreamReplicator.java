/*
 * Lets several readers consume the same LongInputStream. The constructor hands the whole source to
 * a BackingStore once, then stream() returns up to nbReaders independent streams. Each of those
 * streams keeps its own offset and reads from the store. A reader that reaches the end calls
 * decNumberOfReaders on the store.
 */
package arc.streams;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamReplicator {
  public interface BackingStore {

    public void store(InputStream in,
                      int         nbReaders) throws Throwable;

    public long total();

    public void read(byte[] data,
                     long   off,
                     int    length) throws Throwable;

    public void decNumberOfReaders() throws Throwable;

  }

  public static class ExTooManyReaders extends Exception {
    public ExTooManyReaders() {
      super("Too many readers attempting to access a replicated stream");
    }
  }

  private int _nbReaders;
  private int _allocStreams = 0;

  private BackingStore         _bs;

  public InputStreamReplicator(LongInputStream in,
                               BackingStore    bs,
                               int             nbReaders) throws Throwable {
    _bs         = bs;
    _nbReaders  = nbReaders;
    // The source is stored during construction, so the store's total is known when streams are
    // created.
    _bs.store(in,nbReaders);
  }

  /**
   * Lowering the count also lowers how many streams stream() will still hand out.
   */
  public synchronized void decNumberOfReaders() throws Throwable {
    _bs.decNumberOfReaders();
    _nbReaders--;
  }

  public synchronized LongInputStream stream() throws Throwable {
    // Once as many streams as readers have been handed out, further requests fail.
    if (_allocStreams == _nbReaders) {
      throw new ExTooManyReaders();
    }
    _allocStreams++;
    return       new Input(_bs);
  }

  private static class Input extends LongInputStream {
    private BackingStore _bs;
    private long         _off;
    private long         _total;
    private byte[]       _data;

    public Input(BackingStore bs) {
      _bs         = bs;
      _off        = 0;
      _total      = _bs.total();
      _data       = new byte[1];
    }

    @Override
    public int read(byte[] data,
                    int    offset,
                    int    length) throws IOException{
      if (_off == _total) {
        return -1;
      }

      try {
        // Requests are clipped to the bytes left; e.g. total 100, offset 90 and length 20 reads
        // 10.
        if (_off + length > _total) {
          length = (int) (_total - _off);
        }
        _bs.read(data,_off,length);
        _off += length;
        // Each Input reports completion to the store only once, when its offset first reaches the
        // total; later reads return -1 before getting here.
        if (_off == _total) {
          _bs.decNumberOfReaders();
        }
        return length;
      } catch (Throwable t) {
        throw new IOException();
      }
    }

    @Override
    public int read() throws IOException {
      int r = read(_data,0,1);
      if (r == -1) {return -1;}
      return _data[0] & 0xff;
    }

    @Override
    public long remaining() { return _total - _off;}
    @Override
    public long length()    { return _total;}

  }
}
