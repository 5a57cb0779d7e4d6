/*
 * Holds the results of a disk throughput test: byte totals, block sizes and sequential and
 * interleaved times for writing and reading, plus a list of results from concurrent runs. Callers
 * fill the write and read figures with the two setters and append concurrent results with add.
 * Rates are derived on demand from the stored totals and times, and the concurrent list is scanned
 * for its best write and read rate. describe renders everything as nested XML through an
 * XmlWriter, skipping the write or read section when its block size is not positive and the
 * concurrent section when no results were added.
 */
package arc.io;

import arc.utils.DataSize;
import arc.utils.Duration;
import arc.utils.ListUtil;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class IoPerformanceStatistics
{
  /**
   * nb only sets the initial capacity of the concurrent list; add still grows it past that.
   */
  public IoPerformanceStatistics(
                 int                            nb)
  {
    _stats = new ArrayList<>(nb);
  }

  /**
   * The rate methods treat both times as milliseconds; a block size above zero is what makes
   * describe emit the write section.
   */
  public void setWriteStatistics(
                 long                           total,
                 int                            blockSize,
                 long                           totalSeqTime,
                 long                           totalIntTime)
  {
    _totalBytesWritten       = total;
    _writeBlockSize          = blockSize;
    _totalSequentialWriteTime    = totalSeqTime;
    _totalInterleavedWriteTime = totalIntTime;
  }

  /**
   * Same contract as setWriteStatistics for the read side; describe emits the read section only
   * when blockSize is above zero.
   */
  public void setReadStatistics(
                 long                           total,
                 int                            blockSize,
                 long                           totalSeqTime,
                 long                           totalIntTime)
  {
    _totalBytesRead       = total;
    _readBlockSize          = blockSize;
    _totalSequentialReadTime    = totalSeqTime;
    _totalInterleavedReadTime = totalIntTime;
  }

  public long totalBytesWritten()
  {
    return _totalBytesWritten;
  }
  
  public int writeBlockSize()
  {
    return _writeBlockSize;
  }

  public Duration totalSequentialWriteTime()
  {
    return Duration.duration(_totalSequentialWriteTime);
  }

  public Duration totalInterleavedWriteTime()
  {
    return Duration.duration(_totalInterleavedWriteTime);
  }

  /**
   * Bytes per second: the millisecond time is turned into seconds first, so 10,000,000 bytes over
   * 2,000 ms gives 10,000,000 / 2.0 = 5,000,000. Being double division, a zero time yields
   * Infinity, or NaN when no bytes were written either.
   */
  public double sequentialWriteRate()
  {
    return (((double)_totalBytesWritten) /
            (((double)_totalSequentialWriteTime)/1000.0));
  }

  /**
   * Same formula as sequentialWriteRate, over the interleaved time.
   */
  public double interleavedWriteRate()
  {
    return (((double)_totalBytesWritten) /
            (((double)_totalInterleavedWriteTime)/1000.0));
  }


  public long totalBytesRead()
  {
    return _totalBytesRead;
  }
  
  public int readBlockSize()
  {
    return _readBlockSize;
  }

  public Duration totalSequentialReadTime()
  {
    return Duration.duration(_totalSequentialReadTime);
  }

  public Duration totalInterleavedReadTime()
  {
    return Duration.duration(_totalInterleavedReadTime);
  }

  /**
   * Bytes read per second, computed as in sequentialWriteRate.
   */
  public double sequentialReadRate()
  {
    return (((double)_totalBytesRead) /
            (((double)_totalSequentialReadTime)/1000.0));
  }

  public double interleavedReadRate()
  {
    return (((double)_totalBytesRead) /
            (((double)_totalInterleavedReadTime)/1000.0));
  }


  public void add(
                 IoConcurrentPerformanceStatistics ps)
  {
    _stats.add(ps);
  }

  /**
   * True once at least one concurrent result has been added; describe uses it to decide whether to
   * emit the concurrent section.
   */
  public boolean haveConcurrent()
  {
    if (ListUtil.isEmpty(_stats)) {
      return false;
    }
    return true;
  }

  /**
   * Returns the backing list itself, so changes made through it also change the maxima and what
   * describe writes.
   */
  public List<IoConcurrentPerformanceStatistics> all()
  {
    return _stats;
  }

  
  /**
   * Reports the writer count of the entry with the highest write rate, not the largest writer
   * count. Only a strictly higher rate replaces the current pick, so ties keep the earliest entry,
   * and with no entries or no positive rate the result is 0. Example: rates 40, 90, 90 with 1, 2,
   * 4 writers give 2.
   */
  public int maxNbConcurrentWriters()
  {
    double rate = 0.0;
    int    max  = 0;

    for (IoConcurrentPerformanceStatistics ps : _stats) {
      if (ps.writeRate() > rate) {
        rate = ps.writeRate();
        max  = ps.nbConcurrentWriters();
      }
    }
    return max;
  }

  
  /**
   * Starts from 0.0, so an empty list or all non-positive rates give 0.0.
   */
  public double maxConcurrentWriteRate()
  {
    double rate = 0.0;

    for (IoConcurrentPerformanceStatistics ps : _stats) {
      if (ps.writeRate() > rate) {
        rate = ps.writeRate();
      }
    }
    return rate;
  }

  /**
   * Formats the best rate as a scaled number, a space, the unit chosen by DataSize for that byte
   * count, and "/S".
   */
  public String maxConcurrentWriteRateToString()
  {
    double rate = maxConcurrentWriteRate();
    return DataSize.bytesToUnitSize(rate) + " " + DataSize.bytesToUnits(rate) + "/S";
  }
  
  /**
   * Mirrors maxNbConcurrentWriters using read rates and reader counts; ties also keep the earliest
   * entry.
   */
  public int maxNbConcurrentReaders()
  {
    double rate = 0.0;
    int    max  = 0;

    for (IoConcurrentPerformanceStatistics ps : _stats) {
      if (ps.readRate() > rate) {
        rate = ps.readRate();
        max  = ps.nbConcurrentReaders();
      }
    }
    return max;
  }

  
  public double maxConcurrentReadRate()
  {
    double rate = 0.0;

    for (IoConcurrentPerformanceStatistics ps : _stats) {
      if (ps.readRate() > rate) {
        rate = ps.readRate();
      }
    }
    return rate;
  }

  public String maxConcurrentReadRateToString()
  {
    double rate = maxConcurrentReadRate();
    return DataSize.bytesToUnitSize(rate) + " " + DataSize.bytesToUnits(rate) + "/S";
  }

  
  /**
   * Delegates to the static form with this instance.
   */
  public void describe(
                 XmlWriter                      w)
    throws Throwable
  {
    describe(w,this);
  }

  /**
   * Each push is paired with a pop in the same branch, so the writer returns to the caller's
   * nesting level whichever sections are emitted. Every rate is written as a scaled value with a
   * units attribute, both derived from the same number.
   */
  public static void describe(
                 XmlWriter                      w,
                 IoPerformanceStatistics ss)
    throws Throwable
  {
    // A block size of zero, the default before setWriteStatistics runs, suppresses the whole write
    // element.
    if (ss.writeBlockSize() > 0) {
      w.push("write");
      w.add("total",ss.totalBytesWritten());
      w.add("block-size",ss.writeBlockSize());
      w.push("sequential");
      w.add("time",ss.totalSequentialWriteTime().convertToSeconds());
      w.add("rate",
            new String[] { "units", DataSize.bytesToUnits(ss.sequentialWriteRate()) },
            DataSize.bytesToUnitSize(ss.sequentialWriteRate()));
      w.pop();
      w.push("interleaved");
      w.add("time",ss.totalInterleavedWriteTime().convertToSeconds());
      w.add("rate",
            new String[] { "units", DataSize.bytesToUnits(ss.interleavedWriteRate()) },
            DataSize.bytesToUnitSize(ss.interleavedWriteRate()));
      w.pop();
      w.pop();
    }

    if (ss.readBlockSize() > 0) {
      w.push("read");
      w.add("total",ss.totalBytesRead());
      w.add("block-size",ss.readBlockSize());
      w.push("sequential");
      w.add("time",ss.totalSequentialReadTime().convertToSeconds());
      w.add("rate",
            new String[] { "units", DataSize.bytesToUnits(ss.sequentialReadRate()) },
            DataSize.bytesToUnitSize(ss.sequentialReadRate()));
      w.pop();
      w.push("interleaved");
      w.add("time",ss.totalInterleavedReadTime().convertToSeconds());
      w.add("rate",
            new String[] { "units", DataSize.bytesToUnits(ss.interleavedReadRate()) },
            DataSize.bytesToUnitSize(ss.interleavedReadRate()));
      w.pop();
      w.pop();
    }
    if (ss.haveConcurrent()) {
      w.push("concurrent");
      // Lists every added result in insertion order, each as a nested concurrent element holding
      // write and read totals, times and rates.
      w.push("all");
      List<IoConcurrentPerformanceStatistics> css = ss.all();
      for (IoConcurrentPerformanceStatistics cs : css) {
        w.push("concurrent",
               new String[] { "nb", String.valueOf(cs.nbConcurrentReaders()) });
        w.push("write");
        w.add("total",cs.totalBytesWritten());
        w.add("time",cs.writeTime().convertToSeconds());
        w.add("rate",
              new String[] { "units", DataSize.bytesToUnits(cs.writeRate()) },
              DataSize.bytesToUnitSize(cs.writeRate()));
        w.pop();
        w.push("read");
        w.add("total",cs.totalBytesRead());
        w.add("time",cs.readTime().convertToSeconds());
        w.add("rate",
              new String[] { "units", DataSize.bytesToUnits(cs.readRate()) },
              DataSize.bytesToUnitSize(cs.readRate()));
        w.pop();
        w.pop();
      }
      // Closes "all" before opening "maximum", which carries the best write and read rates
      // together with the count that reached each.
      w.pop();
      w.push("maximum");
      w.add("write",
            new String[] { "nb", String.valueOf(ss.maxNbConcurrentWriters()), "units", DataSize.bytesToUnits(ss.maxConcurrentWriteRate()) },
            DataSize.bytesToUnitSize(ss.maxConcurrentWriteRate()));
      w.add("read",
            new String[] { "nb", String.valueOf(ss.maxNbConcurrentReaders()), "units", DataSize.bytesToUnits(ss.maxConcurrentReadRate()) },
            DataSize.bytesToUnitSize(ss.maxConcurrentReadRate()));
      w.pop();
      w.pop();
    }
  }

  /**
   * All figures stay zero until the setters run, which is why describe tests the block sizes.
   */
  private long   _totalBytesWritten;
  private int    _writeBlockSize;
  private long   _totalSequentialWriteTime;
  private long   _totalInterleavedWriteTime;
  
  private long   _totalBytesRead;
  private int    _readBlockSize;
  private long   _totalSequentialReadTime;
  private long   _totalInterleavedReadTime;

  /**
   * Created in the constructor and only ever appended to by add.
   */
  private List<IoConcurrentPerformanceStatistics> _stats;

}
