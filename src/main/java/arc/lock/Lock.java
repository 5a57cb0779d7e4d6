/*
 * Reentrant exclusive lock that hands ownership to waiting threads in arrival order. A thread that
 * finds the lock free, or already its own, takes it in begin(). Any other thread is appended as a
 * Request to a singly linked queue and then waits on that Request's own monitor, outside the
 * lock's monitor. When the owner's depth falls to zero, end() passes ownership to the first queued
 * request that has not given up and notifies it. Long waits are logged as warnings and, past the
 * error limit, end in ExLockTimeout; per-key pre-locks and a queue high-water mark are also kept.
 */
package arc.lock;

import arc.clock.SystemClock;
import arc.utils.DateTime;
import arc.utils.ExceptionReporter;
import arc.utils.ThreadUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Lock
{
  /**
   * Default warning threshold in milliseconds, 30 seconds, shared by all locks through
   * _timeAfterWhichToWarn.
   */
  static public final long MAX_TO_WAIT_BEFORE_WARN = 30000L;

  // ======================================================
  // Synchronizable lock Request - begin
  // ======================================================
  private static class Request
  {
    /**
     * _time is the enqueue time from which both warning and timeout ages are measured.
     */
    Request(long id,
            Thread t) {
      _id = id;
      _t = t;
      _time = System.currentTimeMillis();
    }

    long
    id() {
      return _id;
    }

    long
    time() {
      return _time;
    }

    Thread
    thread() {
      return _t;
    }

    /**
     * Runs from allowNextInQueue with the Lock's monitor held and takes this Request's monitor, so
     * it cannot interleave with a waiter giving up; it returns false once _timedOut is set, and
     * the caller then moves on to the next request.
     */
    synchronized boolean
    grant() {
      if (_timedOut) {
        return false;
      } else {
        if (_granted) {
          throw new AssertionError("Attempt to grant lock more than once.");
        }
        _granted = true;
        notify();
        return true;
      }
    }

    Request
    next() {
      return _next;
    }

    void
    setNext(Request r) {
      _next = r;
    }

    private enum WaitResult {
      WARNING,
      TIMEOUT,
      GRANTED,
      NOT_GRANTED
    }

    private synchronized WaitResult
    synchronizedWaitUntilGranted(Lock lock,
                                 long timeToWait,
                                 long timeBeforeWarn,
                                 long timeBeforeError) {
      // With no caller timeout the wait is cut into slices of the smaller of the warn and error
      // limits so the age can be checked; e.g. warn 30000 and error Long.MAX_VALUE give 30000 ms
      // slices, and after 30 s a warning follows each slice. A slice of 0 makes wait block until
      // notified.
      long maxTimeToWait;
      if (timeToWait == 0) {
        maxTimeToWait = (timeBeforeWarn < timeBeforeError ? timeBeforeWarn : timeBeforeError);
      } else {
        maxTimeToWait = timeToWait;
      }
      while (!_granted) {
        // Interrupts are swallowed, so an interrupted thread keeps waiting rather than leaving the
        // queue.
        try {
          wait(maxTimeToWait);
        } catch (Throwable tt) {
        }
        if (_granted) {
          return WaitResult.GRANTED;
        }
        if (timeToWait > 0) {
          // The caller gives up, so a later grant must pass over this request
          _timedOut = true;
          return WaitResult.NOT_GRANTED;
        }
        // With warnings disabled the loop just waits slice after slice, and neither a warning nor
        // a timeout is raised.
        if (lock.warnOrTimeout()) {
          long dt = System.currentTimeMillis() - _time;
          // _timedOut is set while this monitor is still held, so a racing grant either lands
          // first or is refused.
          if (dt >= timeBeforeError) {
            _timedOut = true;
            return WaitResult.TIMEOUT;
          } else if (dt >= timeBeforeWarn) {
            return WaitResult.WARNING;
          }
        }
      }
      return WaitResult.GRANTED;
    }

    /**
     * Loops over timed waits and reports each warning before waiting again; a TIMEOUT ends in the
     * ExLockTimeout thrown by generateLockTimeOut, so the break after it never returns control to
     * the loop.
     */
    boolean
    waitUntilGranted(Lock lock,
                     long timeToWait,
                     long timeBeforeWarn,
                     long timeBeforeError) {
      boolean done = false;
      while (!done) {
        WaitResult r = synchronizedWaitUntilGranted(lock,
                                                    timeToWait,
                                                    timeBeforeWarn,
                                                    timeBeforeError);
        switch (r) {
        case NOT_GRANTED:
          return false;
        case GRANTED:
          return true;
        case TIMEOUT: { // we want the following called outside of the synchronized call above
          // Taking the Lock's monitor here, after the Request's is released, keeps the order Lock
          // then Request that allowNextInQueue uses, so the two threads cannot deadlock.
          long dt = System.currentTimeMillis() - _time;
          lock.generateLockTimeOut(this,dt);
          break;
        }
        case WARNING: { // we want the following called outside of the synchronized call above
          long dt = System.currentTimeMillis() - _time;
          lock.generateLockTimeWarning(this,dt);
          break;
        }
        }
      }
      return true;
    }
    
    private long _id;
    private Thread _t;
    private long _time;
    private boolean _granted;
    private boolean _timedOut;
    /**
     * Link to the next waiter; the queue runs from _firstInQueue to _lastInQueue.
     */
    private Request _next;
  }
  // ======================================================
  // Synchronizable lock Request - end
  // ======================================================

  private static AtomicLong _ids = new AtomicLong(0);

  private long _id;
  /**
   * Thread holding the lock, or null when it is free; guarded by this Lock's monitor, as are the
   * queue fields below.
   */
  private Thread _owner;
  private StackTraceElement[] _grantStack;
  private long _ownerGrantTime;
  /**
   * Count of unreleased lock() calls by the owner; ownership passes on only when it returns to
   * zero.
   */
  private int _depth;
  /**
   * Request ids are per lock and start at 1.
   */
  private long _rid = 1;
  private Request _firstInQueue;
  private Request _lastInQueue;
  private int _queueSize;
  /**
   * Age in milliseconds at which a waiter times out; Long.MAX_VALUE by default, which a wait does
   * not reach in practice.
   */
  private long _maxWaitBeforeError;
  private Map<Object,PreLock> _preLocks;
  /**
   * Queue high-water mark, replaced whole rather than updated so readers without the monitor see a
   * complete record; null before the first queued wait or after a reset.
   */
  private volatile LockMaxInfo _maxi;

  /**
   * Static, so setTimeAfterWhichToWarn affects every lock; each lock call reads it when it starts.
   */
  private static volatile long _timeAfterWhichToWarn = MAX_TO_WAIT_BEFORE_WARN;
  private volatile boolean _warningOrTimeoutEnabled = true;
  /**
   * While false, grant stacks are not captured and timeout messages leave them out.
   */
  private static volatile boolean _recordGrantStack = false;

  public Lock() {
    this(Long.MAX_VALUE);
  }

  public Lock(long timeout) {
    _maxWaitBeforeError = timeout;
    _id = _ids.incrementAndGet();
  }

  public long 
  id() {
    return _id;
  }

  public boolean
  warnOrTimeout() {
    return _warningOrTimeoutEnabled;
  }    

  public void
  disableWarningOrTimeout() {
    _warningOrTimeoutEnabled = false;
  }

  public void
  enableWarningOrTimeout() {
    _warningOrTimeoutEnabled = true;
  }

  public static long
  timeAfterWhichToWarn() {
    return _timeAfterWhichToWarn;
  }

  public static void
  setTimeAfterWhichToWarn(long time) {
    _timeAfterWhichToWarn = time;
  }

  /**
   * Converts the error limit to seconds for ExLockTimeout, e.g. 60000 ms gives 60.0.
   */
  public double
  maxWaitBeforeTimeoutSecs() {
    return (double)_maxWaitBeforeError/1000f;
  }

  public synchronized boolean
  isLocked() {
    if (_owner == null) {
      return false;
    } else {
      return true;
    }
  }

  public synchronized int
  queueLength() {
    return _queueSize;
  }

  /**
   * Read without the monitor; this relies on _maxi being volatile and replaced whole.
   */
  public LockMaxInfo
  queueMaxInfo() {
    return _maxi;
  }

  public void
  resetMaxQueueLength() {
    _maxi = null;
  }

  /**
   * Creates a key's PreLock on first use. For an existing one, setLockOwner is tried first when
   * the calling thread owns this lock, and request is used whenever that yields nothing or was not
   * tried; preLock then calls lock() on the result after this monitor is released.
   */
  private synchronized PreLock.Request
  requestPreLock(Object key) {
    Thread t = Thread.currentThread();
    if (_preLocks == null) {
      _preLocks = new HashMap<Object,PreLock>();
    }
    PreLock.Request r = null;
    PreLock lock = _preLocks.get(key);
    if (lock == null) {
      lock = new PreLock(key,this);
      _preLocks.put(key,lock);
    } else if (_owner != null && _owner.equals(t)) {
      // The current thread owns this lock, so record that ownership with the pre-lock.
      r = lock.setLockOwner(t);
    }
    if (r == null) {
      r = lock.request(t);
    }
    return r;
  }

  public HasPreLock
  preLock(Object key) {
    PreLock.Request r = requestPreLock(key);
    return r.lock();
  }

  /**
   * Drops the key's PreLock from the map once release reports it finished, so a later preLock on
   * that key creates a new one.
   */
  protected synchronized void
  unlock(PreLock lock) {
    if (lock.release()) {
      _preLocks.remove(lock.key());
    }
  }

  private static StackTraceElement[]
  grantStackForThread(Thread t) {
    if (_recordGrantStack) {
      return t.getStackTrace();
    } else {
      return null;
    }
  }

  /**
   * Decides under the monitor whether the caller goes ahead: null means it now owns the lock,
   * newly or one level deeper; a Request means it was queued and must wait on it after this method
   * returns, so waiting never holds the lock's monitor.
   */
  private synchronized Request
  begin() {
    Thread t = Thread.currentThread();
    if (_owner == null) {
      _owner = t;
      _grantStack = grantStackForThread(t);
      _depth = 1;
      _ownerGrantTime = System.currentTimeMillis();
      return null;
    } else if (_owner.equals(t)) {
      ++_depth;
      return null;
    } else {
      Request r = new Request(_rid++,t);
      if (_lastInQueue == null) {
        _firstInQueue = r;
        _lastInQueue = r;
      } else {
        _lastInQueue.setNext(r);
        _lastInQueue = r;
      }
      ++_queueSize;
      // A new high-water mark replaces _maxi and fires the maxQueueLengthExceeded hook; a failing
      // hook is reported rather than thrown, so the request stays queued and is still returned.
      if (_maxi == null || _queueSize > _maxi.maxQueueLength()) {
        _maxi = new LockMaxInfo(_queueSize,SystemClock.currentTimeMillis());
        try {
          maxQueueLengthExceeded();
        } catch (Throwable tt) {
          ExceptionReporter.unhandledException("lock: attempting to indicate lock queue has hit a new maximum length",
                                               tt);
        }
      }
      return r;
    }
  }

  /**
   * Called from end() with the monitor held. Ownership is set to the head request before grant so
   * the woken thread already owns the lock; if grant refuses because that waiter gave up,
   * ownership is cleared and the next request is tried until one accepts or the queue is empty.
   */
  private void
  allowNextInQueue() {
    boolean allowing = true;
    while (allowing) {
      if (_firstInQueue == null) {
        return;
      } else {
        Request r = _firstInQueue;
        _firstInQueue = r.next();
        if (_firstInQueue == null) {
          _lastInQueue = null;
        }
        --_queueSize;
        _owner = r.thread();
        _grantStack = grantStackForThread(_owner);
        _depth = 1;
        _ownerGrantTime = System.currentTimeMillis();
        if (r.grant()) {
          allowing = false;
        } else {
          _owner = null;        
        }
      }
    }
  }

  /**
   * Only the owning thread may release; each call undoes one level, and only the last hands the
   * lock on.
   */
  private synchronized Request
  end() {
    Thread t = Thread.currentThread();
    if (_owner == null) {
      throw new AssertionError("Unbalanced end of exclusive lock");
    } else if (!_owner.equals(t)) {
      throw new AssertionError("Attempt to unlock (exclusive) lock not held");
    } else {
      --_depth;
      if (_depth == 0) {
        _owner = null;
        allowNextInQueue();
      }
      return null;
    }
  }

  /**
   * Waits with no limit of its own, but the warn and error limits apply, so this can throw
   * ExLockTimeout.
   */
  public void 
  lock() 
  {
    Request r = begin();
    if (r != null) {
      r.waitUntilGranted(this,
                         0,
                         _timeAfterWhichToWarn,
                         _maxWaitBeforeError);
    }
  }

  /**
   * Returns true at once if the lock was free or already held; otherwise it makes one timed wait
   * of up to milliSeconds and returns false if not granted by then, leaving the request queued to
   * be passed over later. A value of 0 behaves like lock().
   */
  public boolean 
  lock(long milliSeconds) 
  {
    Request r = begin();
    if (r != null) {
      return r.waitUntilGranted(this,
                                milliSeconds,
                                _timeAfterWhichToWarn,
                                _maxWaitBeforeError);
    } else {
      return true;
    }
  }

  public void 
  unlock() 
  {
    end();
  }

  /**
   * Built from a snapshot taken under the monitor, so the slow stack walks run without holding it.
   */
  private static String
  timeOutMessage(LockContextForTimeOut lc) {
    String msg = "lock id=" + lc.lockId() + ", request id=" + lc.requestId() +
                 " waiting for lock for " +
                 lc.elapsedTimeInMilliSecs() +
                 " millisecond(s).";
    msg += "\n" + callersThreadAndStack();
    long wdt = System.currentTimeMillis() - lc.ownerGrantTime();
    msg += ("\nCurrently held since " +
            DateTime.string(new Date(lc.ownerGrantTime()),true) + 
            " for " +
            wdt + " millisecond(s) [depth=" + lc.depth() + "] by: " +
            holdersThreadAndStack(lc.owner(),lc.stackWhenGranted()));
    msg +=  "\n\nThere is/are " + lc.queueSize() + " queued request(s).\n";
    msg += "\n";
    return msg;
  }

  /**
   * Unlinks a request by walking with its predecessor; e.g. in A->B->C, removing C makes B last
   * and clears its link, and removing B links A to C. A request not found, such as one already
   * popped by allowNextInQueue, leaves the queue and count unchanged.
   */
  private void
  removeFromQueue(Request r) {
    if (_firstInQueue == null) {
      return;
    }
    if (r != _firstInQueue) {
      Request pr = _firstInQueue;
      for (Request rr = pr.next(); rr != null; rr = pr.next()) {
        if (r == rr) {
          Request nr = rr.next();
          if (nr == null) {
            _lastInQueue = pr;
            _lastInQueue.setNext(null);
          } else {
            pr.setNext(nr);
          }
          --_queueSize;
          return;
        } else {
          pr = rr;
        }
      }
    } else {    
      _firstInQueue = r.next();
      if (_firstInQueue == null) {
        _lastInQueue = null;
      }
      --_queueSize;
    }
  }

  /**
   * Copy of the lock state at one moment, so a message can be formatted after the monitor is
   * released.
   */
  private static class LockContextForTimeOut {
    public
    LockContextForTimeOut(long lockId,
                          long requestId,
                          long dt,
                          Thread owner,
                          StackTraceElement[] grantStack,
                          long ownerGrantTime,
                          int depth,
                          int queueSize) {
      _lockId = lockId;
      _requestId = requestId;
      _dt = dt;
      _owner = owner;
      _grantStack = grantStack;
      _ownerGrantTime = ownerGrantTime;
      _depth = depth;
      _queueSize = queueSize;
    }

    public long
    lockId() {
      return _lockId;
    }

    public long
    requestId() {
      return _requestId;
    }

    public long
    elapsedTimeInMilliSecs() {
      return _dt;
    }

    public Thread
    owner() {
      return _owner;
    }

    public StackTraceElement[]
    stackWhenGranted() {
      return _grantStack;
    }

    public long
    ownerGrantTime() {
      return _ownerGrantTime;
    }

    public int    
    depth() {
      return _depth;
    }

    public int    
    queueSize() {
      return _queueSize;
    }

    private long _lockId;
    private long _requestId;
    private long _dt;
    private Thread _owner;
    private StackTraceElement[] _grantStack;
    private long _ownerGrantTime;
    private int _depth;
    private int _queueSize;
  }

  /**
   * Removing and snapshotting in one synchronized step keeps the timed-out request out of the
   * queued count in the message.
   */
  private synchronized LockContextForTimeOut
  generateLockContextForTimeOut(Request r,
                                long dt,
                                boolean removeFromQueue) 
  {
    if (removeFromQueue) {
      removeFromQueue(r);
    }
    return new LockContextForTimeOut(_id,
                                     r.id(),
                                     dt,
                                     _owner,
                                     _grantStack,
                                     _ownerGrantTime,
                                     _depth,
                                     _queueSize);
  }
    
  /**
   * Always ends by throwing; the request is removed from the queue first, and since it is already
   * marked timed out it cannot be granted afterwards.
   */
  private void
  generateLockTimeOut(Request r,long dt) {
    LockContextForTimeOut ltc = generateLockContextForTimeOut(r,dt,true);
    String msg = timeOutMessage(ltc);
    LockLog.log(1,"timeout: " + msg);
    throw new ExLockTimeout(maxWaitBeforeTimeoutSecs(),msg);
  }

  /**
   * Leaves the request queued, so the waiter keeps its place after the warning.
   */
  private void
  generateLockTimeWarning(Request r,long dt) {
    LockContextForTimeOut ltc = generateLockContextForTimeOut(r,dt,false);
    LockLog.log(2,timeOutMessage(ltc));
  }

  /**
   * Runs on the waiting thread, so this is the requester's own identity and stack.
   */
  private static String
  callersThreadAndStack() {
    Thread t = Thread.currentThread();
    return 
    ThreadUtil.identity(t) + 
    "\n---------\nRequestor's current stack:\n" + 
    ThreadUtil.currentStackTrace(t) + 
    "\n----------\n";
  }

  /**
   * t is null when the lock was free at snapshot time.
   */
  private static String
  holdersThreadAndStack(Thread t,StackTraceElement[] grantStack) {
    if (t == null) {
      return "No thread";
    } else {
      String s = ThreadUtil.identity(t);
      if (grantStack != null) {
        s += "\n---------\nHolder's stack when granted:\n" + ThreadUtil.stackTrace(grantStack);
      }
      s += 
      "\n---------\nHolder's current stack:\n" + 
      ThreadUtil.currentStackTrace(t) + 
      "\n----------\n";
      return s;
    }
  }

  /**
   * Hook for subclasses, called under the lock's monitor each time the queue reaches a new maximum
   * length.
   */
  protected void
  maxQueueLengthExceeded() {
  }

  /**
   * Unlocks in finally so the lock is freed even when op throws; if lock() itself throws, op never
   * runs and there is nothing to release.
   */
  public <T> T
  execute(LockProtectedOperation<T> op) throws Throwable {
    lock();
    try {
      return op.execute();
    } finally {
      unlock();
    }
  }
}
