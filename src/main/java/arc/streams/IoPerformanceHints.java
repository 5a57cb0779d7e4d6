/*
 * Holds I/O tuning values and static helpers that merge two sources of each hint; for size limits
 * and thresholds, -1 means none is set.
 */
package arc.streams;

public class IoPerformanceHints {
  public static final int DOUBLE_BUFFERED_THRESHOLD = 128 * 1024;
  public static final long NO_DOUBLE_BUFFERED_THRESHOLD = -1;

  public int preferredIoMultiple = 512;

  public long maxIoSize = Long.MAX_VALUE;

  public boolean asyncIO = false;

  public long doubleBufferThreshold = NO_DOUBLE_BUFFERED_THRESHOLD;

  public boolean haveDoubleBufferedThreshold() {
    if (doubleBufferThreshold == NO_DOUBLE_BUFFERED_THRESHOLD) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * A null hints object yields the fallback unchanged.
   */
  public static int preferredIoMultiple(IoPerformanceHints hints,int fallback) {
    if (hints == null) {
      return fallback;
    }
    return preferredIoMultiple(hints.preferredIoMultiple,fallback);
  }

  /**
   * Returns the smaller of the two; e.g. 512 and 4096 give 512.
   */
  public static int preferredIoMultiple(int ps1,int ps2) {
    if (ps1 == ps2) {
      return ps1;
    }
    if (ps1 < ps2) {
      if (ps2 % ps1 == 0) {
        return ps1;
      }
      return ps1;
    }
    if (ps1 % ps2 == 0) {
      return ps2;
    }
    return ps2;
  }

  public static long maxIoSize(IoPerformanceHints hints,long fallback) {
    if (hints == null) {
      return fallback;
    }
    return maxIoSize(hints.maxIoSize,fallback);
  }

  /**
   * A -1 on either side defers to the other, otherwise the smaller wins: -1 and 65536 give 65536,
   * while 4096 and 65536 give 4096.
   */
  public static long maxIoSize(long ps1,long ps2) {
    if (ps1 == ps2) {
      return ps1;
    }
    if (ps1 == -1) {
      return ps2;
    } else if (ps2 == -1) {
      return ps1;
    } else {
      return Math.min(ps1,ps2);
    }
  }

  /**
   * Asynchronous I/O is on if either side asks for it.
   */
  public static boolean asyncIO(boolean one,boolean two) {
    if (!one && !two) {
      return false;
    }
    return true;
  }

  /**
   * Merged the same way as maxIoSize.
   */
  public static long doubleBufferedThreshold(long ps1,long ps2) {
    if (ps1 == ps2) {
      return ps1;
    }
    if (ps1 == -1) {
      return ps2;
    } else if (ps2 == -1) {
      return ps1;
    } else {
      return Math.min(ps1,ps2);
    }
  }
}
