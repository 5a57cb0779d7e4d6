/*
 * Discards everything written while counting bytes and write calls; a single-byte write adds one
 * to each, and an array write adds its length and one call.
 */
package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

public class InstrumentedNullOutputStream extends OutputStream {
  private long _total   = 0;
  private long _totalNb;

  public long totalBytesWritten() {return _total;}

  public long totalNumberOfWrites() {return _totalNb;}

  @Override
public void    write(byte[] data,
                     int    off,
                     int    length) throws IOException {
    _total += length;
    _totalNb++;
  }

  @Override
public void    write(int data) throws IOException {
    _total++;
    _totalNb++;
  }
}
