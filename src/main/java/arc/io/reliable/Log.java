/*
 * Prints a line to standard output, prefixed with the current date and time and the calling
 * thread's id and name. A stack trace is added when one is given. The lock keeps each call's
 * output from interleaving with other calls to the same Log.
 */
package arc.io.reliable;

import arc.clock.SystemClock;
import arc.utils.DateTime;

public class Log {

  public synchronized void println(
    String ps
  ) {
    println(ps,null);
  }

  public synchronized void println(
    String    ps,
    Throwable t
  ) {
    System.out.println(
      DateTime.string(SystemClock.currentDateAndTime(),true)+": "+
      Thread.currentThread().getId()+": ["+
      Thread.currentThread().getName()+"]: "+
      ps
    );
    if (t != null) t.printStackTrace();
    System.out.flush();
  }

}
