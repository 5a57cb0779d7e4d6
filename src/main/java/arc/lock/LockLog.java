/*
 * Routes lock diagnostics to a Log installed with setLog or, while none is set, to standard
 * output, formatted by Log.createMessage under the name "lock".
 */
package arc.lock;

import arc.exception.ThrowableUtil;
import arc.streams.log.Log;

import java.io.PrintStream;

public class LockLog
{
  public static final String NAME = "lock";

  private static Log _log;

  public static void
  setLog(Log log) {
    _log = log;
  }

  public static void
  log(int type,String msg) {
    if (_log == null) {
      System.out.println(Log.createMessage(type,NAME,msg,true));
    } else {
      _log.forceAdd(type,msg);
    }
  }

  public static void
  log(String context,Throwable t) {
    if (_log == null) {
      // The throwable's stack trace is appended to the context text, and type 1 is used, the same
      // type the Log path passes.
      System.out.println(Log.createMessage(1,
                                           NAME,
                                           context + ":\n" +
                                           ThrowableUtil.stackTrace(t),
                                           true));
    } else {
      _log.forceAdd(1,context,t);
    }
  }

  public static PrintStream
  outputStream() {
    if (_log == null) {
      return System.out;
    } else {
      // A new PrintStream wraps the log's stream on each call.
      return new PrintStream(_log.outputStream());
    }
  }
}
