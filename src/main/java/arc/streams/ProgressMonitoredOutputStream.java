/*
 * Wraps an output stream and reports each written byte count to an optional progress monitor,
 * passing writes straight through when no monitor is set. The _auto field acts as a small state
 * machine. AUTO_START begins the monitor with the total on the first write and moves to AUTO_END.
 * AUTO_END ends the monitor once the running count reaches the total, then drops to AUTO_NONE.
 * setMonitor can swap the monitor and total at any time, and clearOutputProgressMonitor ends a
 * begun monitor before detaching it.
 */
package arc.streams;

import arc.exception.AbortedException;
import arc.utils.ProgressMonitor;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressMonitoredOutputStream extends OutputStream {

  private static final int AUTO_NONE = 0;
  private static final int AUTO_START = 1;
  private static final int AUTO_END = 2;

  private ProgressMonitor _pm;
  private OutputStream _out;
  /**
   * Counts bytes written only while a monitor is set, and is never reset, so after setMonitor the
   * new total is compared against the cumulative count.
   */
  private long _totalWritten;

  private long _total;
  private int _auto;

  public ProgressMonitoredOutputStream(OutputStream out) {
    this(null, out, 0L, false);
  }

  /**
   * The total amount to be written is given here or with setMonitor().
   * With autoMark==true the progress monitor is begun on the first write
   * and ended once the total has been written.
   */
  public ProgressMonitoredOutputStream(ProgressMonitor pm, OutputStream out, long total, boolean autoMark) {
    _pm = pm;
    _out = out;
    _totalWritten = 0L;
    _total = total;
    if (autoMark) {
      _auto = AUTO_START;
    } else {
      _auto = AUTO_NONE;
    }
  }

  public long total() {
    return _total;
  }

  public void setMonitor(ProgressMonitor pm, long total, boolean autoMark) {
    _pm = pm;
    _total = total;
    if (autoMark) {
      _auto = AUTO_START;
    } else {
      _auto = AUTO_NONE;
    }
  }

  @Override
  public void write(byte[] data, int off, int length) throws IOException {
    if (_pm == null) {
      _out.write(data, off, length);
      return;
    }
    
    if (_auto == AUTO_START) {
      _pm.begin(0, _total);
      _auto = AUTO_END;
    }
    _out.write(data, off, length);
    _totalWritten += length;
    try {
      _pm.update(length);
    } catch (AbortedException ae) {
      throw ae;
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }

    // Using >= ends the monitor even when one block overshoots the total, e.g. with total 100,
    // writes of 60 and 60 reach 120 and end it on the second write.
    if ((_auto == AUTO_END) && (_totalWritten >= _total)) {
      _pm.end(0);
      _auto = AUTO_NONE;
    }
  }

  @Override
  public void write(int b) throws IOException {
    if (_pm == null) {
      _out.write(b);
      return;
    }

    if (_auto == AUTO_START) {
      _pm.begin(0, _total);
      _auto = AUTO_END;
    }
    _out.write(b);
    _totalWritten++;
    try {
      _pm.update(1L);
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }

    if ((_auto == AUTO_END) && (_totalWritten == _total)) {
      _pm.end(0);
      _auto = AUTO_NONE;
    }
  }

  @Override
  public void flush() throws IOException {
    if (_out != null) {
      _out.flush();
    }
  }
  
  public void clearOutputProgressMonitor() {
    if (_auto == AUTO_END) {
      _pm.end(0);
      _auto = AUTO_NONE;
    }
    _pm = null;
  }

  @Override
  public void close() throws IOException {
    if (_out != null) {
      _out.close();
      _out = null;
    }
  }

}
