/*
 * Records one thread's request for a shared or exclusive lock on a key, with request, promotion
 * and grant times and optional stack traces, and formats them for diagnostics. dump and
 * dumpAsString build text reports, while dumpLock, dumpUnlock and dumpWait print a line with the
 * caller's current stack to standard output. Type 2 is reported as exclusive and any other type as
 * shared.
 */
package arc.lock;

import arc.exception.ThrowableUtil;
import arc.utils.ThreadUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class LockRequest
{
  /**
   * Stack capture stays off unless this is changed, so _rst and _pst stay null and reports show
   * times only.
   */
  static private boolean _recordRequestStackTrace = false;

  /**
   * The thread and its name come from field initializers, which run before this body, so the
   * request belongs to the thread that constructs it.
   */
  public LockRequest(int type,Object key) {
    if (_recordRequestStackTrace) {
      _rst = Thread.currentThread().getStackTrace();
    } else {
      _rst = null;
    }
    _rtime = System.currentTimeMillis();
    _pst = null;
    _ptime = -1;
    _key = key;
    _type = type;
    _granted = false;
  }

  public Thread
  thread() {
    return _thread;
  }

  /**
   * Adds the name captured at construction when the thread has been renamed since.
   */
  public String
  threadIdentity() {
    String id = ThreadUtil.identity(_thread);
    if (!_thread.getName().equals(_threadName)) {
      id += " [was named \"" + _threadName + "\"]";
    }
    return id;
  }    

  public long
  requestTime() {
    return _rtime;
  }

  public Object
  key() {
    return _key;
  }

  /**
   * True only for the same thread with a key that is equal, or null on both sides.
   */
  public boolean
  matches(Thread t, Object key) {
    if (!thread().equals(t)) {
      return false;
    } else if (key == null) {
      if (key() == null) {
        return true;
      } else {
        return false;
      }
    } else if (key() == null) {
      return false;
    } else {
      return key().equals(key);
    }
  }

  public String
  keyName() {
    return (_key == null ? "null" : _key.getClass().getName() + " [" + _key.toString() + "]");
  }

  public StackTraceElement[]
  requestStackTrace() {
    return _rst;
  }

  /**
   * Walks the thread's stack now; for a thread that has ended, Java returns an empty array.
   */
  public StackTraceElement[]
  currentStackTrace() {
    return _thread.getStackTrace();
  }

  /**
   * The stack is captured only while recording is on, so with it off a promotion leaves _pst null
   * and dumpLock and dumpWait describe it as a plain request; _ptime is still set, and dump
   * reports it.
   */
  public void
  promote() {
    if (_recordRequestStackTrace) {
      _pst = _thread.getStackTrace();
    }
    _ptime = System.currentTimeMillis();
    // A promotion is only a request until it is granted.
    _granted = false;
  }

  public String
  toString() {
    StringBuffer sb = new StringBuffer();
    dump(sb);
    return sb.toString();
  }

  public void
  dumpLock() {
    String details = "LOCK";
    // A granted request is now a LOCK.  A non-granted request is an attempt to get a LOCK.
    if (!_granted) {
      details += " REQUEST";
    }
    if (_pst == null) {
      details += " - " + lockTypeToString() + " on " + keyName();
      details += " [requested at " + new Date(_rtime) + "]";
    } else {
      details += " - PROMOTE to " + lockTypeToString() + " on " + keyName();
      details += " [requested at " + new Date(_ptime) + "]";
    }

    // The following reveals whether the LOCK is granted or not.
    if (_granted) {
      details += " [granted at " + new Date(_gtime) + "]";      
    } 
    printStackTrace(details);
  }

  public String
  lockTypeToString() {
    String lockType;
    if (_type == 2) {
      lockType = "EXCLUSIVE";
    } else {
      lockType = "SHARED";
    }
    return lockType;
  }

  public void
  dumpUnlock() {
    String details = "UNLOCK - " + lockTypeToString() + " on " + keyName();
    printStackTrace(details);
  }

  public void
  dumpWait() {
    String details = "WAIT - ";
    if (_pst != null) {
      details += " PROMOTE to ";
    }
    details += lockTypeToString() + " on " + keyName();
    printStackTrace(details);
  }

  /**
   * dump uses the grant time for both the wait and hold durations.
   */
  protected void 
  setGranted() {
    _granted = true;
    _gtime = System.currentTimeMillis();
  }

  public void
  dump(StringBuffer sb) {
    String type = ThreadSafeLock.lockTypeName(_type);

    Thread t              = thread();
    String threadName     = "Thread[id=" + t.getId() + ", name=" + t.getName() + "]";
    sb.append(threadName);
    if (_pst == null) {
      sb.append(": requested " + type);
    } else {
      sb.append(": requested lock promotion to " + ThreadSafeLock.lockTypeName(2));
    }
    sb.append(" lock on " + keyName() + "\n");

    long now = System.currentTimeMillis();
    sb.append("Current time: " + new Date(now) + "\n");

    // Include the execution context when the thread provides one.
    if (t instanceof arc.utils.Thread) {
      sb.append("---- Execution Context ----\n");
      arc.utils.Thread at = (arc.utils.Thread)t;
      at.getExecutionStack(sb);
      sb.append("\n--------------------------\n");
    }

    // Ages are shown in seconds with fractions; e.g. a request made 2500 ms ago shows as 2.5
    // sec(s).
    double delta = (double)(now - _rtime) / 1000.0;
    if (_rst == null) {
      sb.append("\nLock requested at: ");
      sb.append(new Date(_rtime));
      sb.append(" - " + delta + " sec(s) ago" + "\n");
    } else {
      sb.append("\nLock request: call stack:\n");
      sb.append("[requested at: " + new Date(_rtime));
      sb.append(" - " + delta + " sec(s) ago]\n");
      ThrowableUtil.appendStackTrace(sb,_rst);
    }

    if (_ptime != -1) {
      delta = (double)(now - _ptime) / 1000.0;
      if (_pst == null) {
        sb.append("\nLock promote at: ");
        sb.append(new Date(_rtime));
        sb.append(" - " + delta + " sec(s) ago\n");
      } else {
        sb.append("\nLock promotion request call stack:\n");
        sb.append("[requested at: " + new Date(_ptime));
        sb.append(" - " + delta + " sec(s) ago]\n");
        ThrowableUtil.appendStackTrace(sb,_pst);
      }
    }

    StackTraceElement[] cst = currentStackTrace();
    if (cst != null) {
      sb.append("\nRequestor's current call stack:\n");
      ThrowableUtil.appendStackTrace(sb,cst);
    }

    sb.append("\nGranted? ");
    // Waiting time runs from the promotion when a promotion stack exists and from the first
    // request otherwise; holding time runs from the grant to now.
    if (_granted) {
      sb.append("YES");

      if (_pst == null) {
        delta = (double)(_gtime - _rtime) / 1000.0;
      } else {
        delta = (double)(_gtime - _ptime) / 1000.0;
      }
      sb.append(" - waited for " + delta + " sec(s)");

      delta = (double)(now - _gtime) / 1000.0;
      sb.append(", held for " + delta + " sec(s)" + "\n");
    } else {
      sb.append("NO");

      if (_pst == null) {
        delta = (double)(now - _rtime) / 1000.0;
      } else {
        delta = (double)(now - _ptime) / 1000.0;
      }
      sb.append(" - waiting for " + delta + " sec(s)\n");
    }

    sb.append("\n");
  }

  /**
   * Null slots are skipped, and numbering counts only written entries, so [a, null, b] is labelled
   * 0 and 1.
   */
  public static String
  dumpAsString(LockRequest[] lrs) {
    StringBuffer sb = new StringBuffer();
    sb.append("Lock requestor(s) and holder(s):\n");
    int idx = 0;
    for (int i = 0; i < lrs.length; ++i) {
      if (lrs[i] != null) {
        sb.append("========= begin [" + idx + "] ===========" + "\n");
        lrs[i].dump(sb);
        sb.append("========= end [" + idx + "] ===========" + "\n");
        ++idx;
      }
    }
    return sb.toString();
  }

  private void
  printStackTrace(String action) {
    StringWriter s = new StringWriter();
    // The throwable serves only to capture the calling thread's stack, which may not be the
    // request's thread.
    new Throwable().printStackTrace(new PrintWriter(s));
    System.out.println(Thread.currentThread() + " -- " + action + ": " + s.toString());
  }

  private Thread _thread = Thread.currentThread();
  private String _threadName = _thread.getName();
  private Object _key;
  private int _type;
  private StackTraceElement[] _rst; // request stack trace
  private long _rtime;              // request time
  private StackTraceElement[] _pst; // (promote) request stack trace, or null
  private long _ptime;              // (promote) request time
  private boolean _granted;         // whether the request has been granted
  private long _gtime;              // request grant time
}
