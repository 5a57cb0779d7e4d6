/*
 * Callbacks for a task's start, counts of items done and copied, and end.
 */
package arc.export.matching;

public interface TaskProgressHandler {
  public void begin() throws Throwable;
  public void completed(long nb, long nbCopied) throws Throwable;
  public void end() throws Throwable;
}
