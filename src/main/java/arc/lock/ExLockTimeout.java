/*
 * Unchecked exception thrown when a lock waiter passes its error limit.
 */
package arc.lock;

public class ExLockTimeout extends RuntimeException
{
  public ExLockTimeout(double maxSecs,String reason) {
    super("Lock timeout after " + maxSecs + " sec(s): " + reason);
  }
}
