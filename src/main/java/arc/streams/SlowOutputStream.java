/*
 * Delays every write call by a fixed period (100 ms by default) before passing it on, and forwards
 * close and flush unchanged.
 */
package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

public class SlowOutputStream extends OutputStream {
  
  private int _period;
  private OutputStream _ps;
  
  public SlowOutputStream(OutputStream os) {
    this(os, 100);
  }

  public SlowOutputStream(OutputStream os, int periodInMillis) {
    _ps = os;
    _period = periodInMillis;
  }
  
  @Override
  public void write(byte[] data, int off, int length) throws IOException {
    // An interrupt or other sleep failure is swallowed, so the write still happens, just without
    // the full delay.
    try { Thread.sleep(_period); } catch (Throwable t) {}
    _ps.write(data, off, length);
  }

  @Override
  public void write(int ch) throws IOException {
    try { Thread.sleep(_period); } catch (Throwable t) {}
    _ps.write(ch);
  }
  
  @Override
  public void close() throws IOException {
    _ps.close();
  }
  
  @Override
  public void flush() throws IOException {
    _ps.flush();
  }

}
