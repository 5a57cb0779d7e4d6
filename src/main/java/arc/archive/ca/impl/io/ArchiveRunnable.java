/*
 * Runnable whose didNotRun lets produceAll release the reader lock.
 */
package arc.archive.ca.impl.io;

public interface ArchiveRunnable extends Runnable {
  public void didNotRun();
}
