/*
 * Measures how many small synchronous writes per second the storage holding a given file can take.
 * It opens the file in "rwd" mode, overwrites the same 16 bytes at offset 0 the requested number
 * of times, and prints the elapsed seconds and the writes per second. Usage errors and any thrown
 * failure exit with status 1.
 */
package arc.io;

import arc.clock.SystemClock;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Tests disk IO by writing a short zero filled 16 bytes N times
 */
public class DiskTxnRate {

  public static void main(String[] args) {
    try {
      if (args.length != 2) {
        System.out.println("Usage: DiskTxnRate < file> <nb>");
        System.exit(1);
      }

      final File f = new File(args[0]);
      // Mode "rwd" makes each write update the file content on the storage device synchronously,
      // which gives each cycle its cost.
      final RandomAccessFile raf = new RandomAccessFile(f, "rwd");
      System.out.println("Starting...");
      long start = SystemClock.currentTimeMillis();
      int cycles = 1000;
      try {
        cycles = Integer.parseInt(args[1]);
      } catch (Throwable t) {
        System.out.println(args[1] + " is not an integer");
        System.exit(1);
      }
      final byte[] buffer = new byte[16];

      for (int i = 0; i < cycles; i++) {
        // Seeking back to 0 keeps the file at 16 bytes, so every cycle rewrites the same bytes
        // instead of growing the file.
        raf.seek(0L);
        raf.write(buffer);
      }

      long end = SystemClock.currentTimeMillis();
      double secs = (end - start) / 1000.0;
      // For example, 1000 writes in 2.5 seconds give 400.0. A run shorter than one millisecond
      // makes secs 0 and rate Infinity.
      double rate = cycles / secs;
      System.out.println("Complete.");
      System.out.println();
      System.out.println("Test for system containing file: " + f.getAbsolutePath());
      System.out.println("  Synchronous writes: " + cycles);
      System.out.println("  Time:               " + secs + " second(s)");
      System.out.println("  I/O Rate:           " + rate + " writes per second.");

      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

}
