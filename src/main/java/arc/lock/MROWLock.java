/*
 * Provides a reentrant multi-reader, single-writer lock whose waiters queue in arrival order. Each
 * begin call runs an optional operation under the lock's monitor. It then either grants at once,
 * tracking a write depth or a per-thread read depth, or appends a Request to a singly linked
 * queue. In the second case the caller blocks on that Request's own monitor, warning periodically
 * and finally timing out. Each end call lowers a depth and, once nobody holds the lock, hands it
 * to the queue head: one writer, or a run of consecutive readers.
 */
package arc.lock;

import arc.streams.log.Log;
import arc.utils.ThreadUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Multi-Reader, One Writer lock.
 * 
 * - this implementation is non-starvation.
 *
 * - repeated exclusive lock requests are allowed as long
 *   as the same thread acquiring the 'first' lock is making
 *   the 'second'.
 *
 */
public class MROWLock {

	public static final long MAX_TO_WAIT_BEFORE_WARN = 30000L;
	
	/**
	 * Notified when an exclusive lock is granted.
	 */
	protected static interface ExclusiveLockNotify {
	    public void granted();
	}
	
    public static interface ThreadSafeOperation {
		public void execute();
    }
    
	/**
	 * One queued waiter; its state moves from NOT_GRANTED to either GRANTED or TIMED_OUT once,
	 * under its own monitor, so a grant racing a timeout has a single winner.
	 */
	private static class Request {
		private enum WaitResult {
		    WARNING, TIMEOUT, GRANTED, NOT_GRANTED
		}

	    private Thread _t;
	    private long _time;
	    private boolean _exclusive;
	    
		private enum State {
		    NOT_GRANTED, GRANTED, TIMED_OUT
		}
		
	    private State _state = State.NOT_GRANTED;
	    private ExclusiveLockNotify _ln;
	    /**
	     * Link to the following request in the lock's FIFO queue; set only while the MROWLock
	     * monitor is held.
	     */
	    private Request _next;
	    
	    public Request(Thread t, boolean exclusive, ExclusiveLockNotify ln) {
	    	_t = t;
	    	_time = System.currentTimeMillis();
	    	_exclusive = exclusive;
	    	_ln = ln;
	    }
	    
	    public Thread thread() {
	    	return _t;
	    }
	    
	    public boolean exclusive() {
	    	return _exclusive;
	    }
	    
	    public Request next() {
	    	return _next;
	    }
	    
	    public ExclusiveLockNotify lockNotify() {
	    	return _ln;
	    }
	    
	    public void setNext(Request r) {
	    	_next = r;
	    }
	    
	    public synchronized boolean granted() {
	    	switch(_state) {
	    	case GRANTED:
	    		return true;
	    	default:
	    		return false;
	    	}
	    }
	    
	    /**
	     * Returns false when the waiter has already timed out, which tells allowNextInQueue to
	     * skip it; otherwise marks it granted and wakes its one waiting thread with notify.
	     */
	    public synchronized boolean grant() {
	    	switch(_state) {
	    	case GRANTED:
	    		throw new AssertionError("Attempt to grant lock request more than once.");
	    	case TIMED_OUT:
	    		return false;
	    	default:
	    		_state = State.GRANTED;
	    		this.notify();
	    		return true;
	    	}
	    }
	    
	    /**
	     * Waits in slices of the smaller of the warn and error limits and re-checks the state
	     * after each wake-up, since wait can return early. Example: warn 30000 ms and error 60000
	     * ms give 30 s slices; after the first slice dt is about 30000, so WARNING is returned;
	     * after the next, dt reaches 60000 and the state becomes TIMED_OUT. With warnings disabled
	     * the slices just repeat.
	     */
	    private synchronized WaitResult synchronizedWaitUntilGranted(MROWLock lock, long timeBeforeWarn, long timeBeforeError) {
	    	long maxTimeToWait = (timeBeforeWarn < timeBeforeError ? timeBeforeWarn:timeBeforeError);
	    	
	    	while (!_state.equals(State.GRANTED)) {
	    		try {
	    			// An interrupt only ends this slice; the loop re-checks the state and waits
	    			// again.
	    			wait(maxTimeToWait);
	    		} catch (Throwable t) {
	    		}
		    	switch(_state) {
		    	case GRANTED:
		    		return WaitResult.GRANTED;
		    	case NOT_GRANTED:
		    		if (lock.warnOrTimeout()) {
		    			long dt = System.currentTimeMillis() - _time;
		    			if (dt >= timeBeforeError) {    	    		
		    				// Set while holding this monitor, so a later grant() sees TIMED_OUT
		    				// and returns false instead of handing the lock to a thread that is
		    				// leaving.
		    				_state = State.TIMED_OUT;
		    				return WaitResult.TIMEOUT;
		    			} else if (dt >= timeBeforeWarn) {
		    				return WaitResult.WARNING;
		    			}
		    		}
		    		break;
		    	default:
		    		break;
		    	}
	    	}
	    	return WaitResult.GRANTED;
	    }
	    
	    /**
	     * Reports warnings and timeouts only after the Request monitor is released, so
	     * generateLockTimeOut and generateLockTimeWarning take the MROWLock monitor without
	     * holding this one; that keeps the lock-then-request order used when allowNextInQueue
	     * calls grant(). After a warning the wait resumes.
	     */
	    public boolean waitUntilGranted(MROWLock lock, long timeBeforeWarn, long timeBeforeError) {
	    	boolean waiting = true;
	    	while (waiting) {
	    	    WaitResult r = synchronizedWaitUntilGranted(lock, timeBeforeWarn, timeBeforeError);
	    	    switch(r) {
	    	    case NOT_GRANTED:
	    	    	return false;
	    	    case GRANTED:
	    	    	return true;
	    	    case TIMEOUT:
	    			long dt = System.currentTimeMillis() - _time;
	    	    	// The state is already TIMED_OUT here, so granted() is false there; the
	    	    	// request is unlinked from the queue and ExLockTimeout is thrown.
	    	    	lock.generateLockTimeOut(this, dt);
	    	    	break;
	    	    case WARNING:
	    	    	dt = System.currentTimeMillis() - _time;
	    	    	lock.generateLockTimeWarning(this, dt);
	    	    }
	    	}
	    	return true;
	    }
	}
	
    /**
     * One thread's read hold with a reentrancy depth; the thread name and whether it came through
     * the queue are kept only for timeout messages.
     */
    private static class Reader {
    	private Thread _t;
    	private String _threadName;
    	private boolean _waited;
    	private int _depth;
    	
    	public Reader(Thread t, boolean waited) {
    		_t = t;
    		_threadName = t.getName();
    		_waited = waited;
    	}
    	
    	public Thread thread() {
    		return _t;
    	}

    	public boolean waitedBeforeGrant() {
    		return _waited;
    	}
    	
    	public String threadNameAtEnqueue() {
    		return _threadName;
    	}
    	
    	public int depth() {
    		return _depth;
    	}
    	
    	public void incDepth() {
    		_depth++;
    	}
    	
    	/**
    	 * Returns true when the last nested shared hold is gone, telling decRead to drop this
    	 * entry.
    	 */
    	public boolean decDepth() {
    		if (--_depth == 0) {
    			return true;
    		}
    		return false;
    	}
    	
    }
    
    /**
     * Shared counter giving each lock a distinct id starting at 1, shown in timeout messages.
     */
    private static AtomicLong _ids = new AtomicLong(0);
    
    private long _id;
    
    /**
     * Thread holding exclusive access, or null; _writeDepth counts its nested beginExclusive calls
     * and _writerGrantTime records when it got the lock.
     */
    private Thread _writer;
    private long _writerGrantTime;
    private int _writeDepth;
    
    /**
     * Head and tail of the FIFO of waiting Requests; both null when the queue is empty.
     */
    private Request _firstInQueue;
    private Request _lastInQueue;
    private int _queueSize;
    /**
     * High-water mark of _queueSize; it is only ever raised.
     */
    private int _maxQueueLength;
    /**
     * Unordered array of current readers with the first _nbReaders slots in use; created with 4
     * slots and grown by 4.
     */
    private Reader[] _readers = null;
    private int _nbReaders = 0;
    /**
     * Milliseconds a queued request may wait before ExLockTimeout; with the default Long.MAX_VALUE
     * the elapsed time never reaches it in practice.
     */
    private long _maxWaitBeforeError;
    /**
     * Volatile because waiting threads read it without holding the lock's monitor.
     */
    private volatile boolean _warningOrTimeoutEnabled = true;
    
    // If the owner of an exclusive lock obtains a shared lock, it
    // gets a read-depth counter but keeps its current state as writer.
    
    public MROWLock() {
    	this(Long.MAX_VALUE);
    }
    
    public MROWLock(long timeout) {
    	_maxWaitBeforeError = timeout;
    	_id = _ids.incrementAndGet();
    }

	/**
	 * Converts the millisecond limit for messages, e.g. 45000 becomes 45.0.
	 */
	public double maxWaitBeforeTimeoutSecs() {
		return (double) _maxWaitBeforeError/1000.0;
	}
	
	// for debugging purposes it is sometimes required
	// that the MROWlock does not timeout so that callstacks
	// can be viewed through debuggers
	//
	public boolean warnOrTimeout() {
		return _warningOrTimeoutEnabled;
	}
	
	public void disableWarningOrTimeout() {
		_warningOrTimeoutEnabled = false;
	}
	
	public void enableWarningOrTimeout() {
		_warningOrTimeoutEnabled = true;
	}
	//-------------------
	
    private synchronized Request begin(boolean exclusive, ExclusiveLockNotify ln, ThreadSafeOperation op) {
    	// The caller's operation runs while the monitor is held, so no other begin or end can
    	// change the state between it and the grant decision below.
    	if (op != null) {
    		op.execute();
    	}
    	boolean addToQueue = false;
    	Thread t = Thread.currentThread();
    	if (exclusive) {
	    	// Exclusive access is granted at once only when there is no writer and no reader;
	    	// returning null tells the caller not to wait.
	    	if (_writer == null) {
	    		if (_nbReaders <= 0) {
		    		_writer = t;
		    		_writeDepth = 1;
		    		_writerGrantTime = System.currentTimeMillis();
		    		if (ln != null) {
		    		    ln.granted();
		    		}
		    		return null;
	    		}	    		
		    	// there are readers
		    	addToQueue = true;
	    	} else if (_writer.equals(t)) {
	    		// Same thread re-entering only deepens the hold; it must call endExclusive once
	    		// per beginExclusive.
	    		_writeDepth++;
	    		return null;
	    	} else {
    	        // someone else has the writer lock
    	        addToQueue = true;
	    	}
    	} else {
        	// A new reader bypasses the queue only when nothing is queued, so requests already
        	// waiting, such as a writer, are not overtaken.
        	if (_writer == null) {
            	if (_queueSize == 0) {
            		incRead(t);
            		return null;
            	} else if (incReadIfCallerIsAlreadyReader(t)) {
            		// if this condition is not being checked, queueing on same reader could be problematic:
            		// - has a reader A (first)
            		// - writer requests exclusive; writer is queued waiting
            		// - reader A requests shared; reader is queued waiting after writer
            		//
            		// therefore, don't queue if already reader since this reader must already be allowed
            		// reentrant entry while writer waits (Java semantics)
            		//
            		return null;
            	}
                addToQueue = true;
	    	} else if (_writer.equals(t)) {
	    		// The writer may also read; it gets a read depth while staying writer, and the
	    		// lock is handed on only after both holds are released.
	    		incRead(t);
	    		return null;
	    	} else {
    	        // someone else has the writer lock
    	        addToQueue = true;
	    	}
    	}
    	if (addToQueue) {
    	    // Subclass hook, called under the monitor before the request is linked.
    	    addingRequestToQueue(exclusive);
	    	// Appended at the tail; the non-null return makes the caller block on this request
	    	// outside the monitor.
	    	Request r = new Request(t, exclusive, ln);
	    	if (_lastInQueue == null) {
	    		_firstInQueue = r;
	    		_lastInQueue = r;
	    	} else {
	    		_lastInQueue.setNext(r);
	    		_lastInQueue = r;
	    	}
	    	_queueSize++;
	    	if (_queueSize > _maxQueueLength) {
	    	    _maxQueueLength = _queueSize;
	    	}
	    	return r;
    	}
    	return null;
    }
    
    /**
     * Linear scan of the used slots; -1 when the thread holds no read.
     */
    private int indexOf(Thread t) {
       	for (int i=0;i<_nbReaders;i++) {
    		Reader r = _readers[i];
    		if (r.thread().equals(t)) {
    			return i;
    		}
    	}
    	return -1;
    }

    private Reader reader(Thread t) {
    	int idx = indexOf(t);
    	if (idx == -1) {
    		return null;
    	}
    	return _readers[idx];
    }
    
    private boolean incReadIfCallerIsAlreadyReader(Thread t) {
    	Reader r = reader(t);
    	if (r == null) {
    		return false;
    	}
    	r.incDepth();
    	return true;
    }
    
    private void incRead(Thread t) {
    	incRead(t, false);
    }
    
    /**
     * A new entry starts at depth 0 and is then incremented, so a first read has depth 1 and
     * repeats only deepen it. With 4 readers, a fifth copies the array into 8 slots.
     */
    private void incRead(Thread t, boolean waitedBeforeGrant) {
    	Reader r = reader(t);
    	if (r == null) {
    		r = new Reader(t, waitedBeforeGrant);
    		if (_readers == null) {
    			_readers = new Reader[4];
    		} else if (_nbReaders == _readers.length) {
    			_readers = Arrays.copyOf(_readers, _readers.length+4);
    		}
    		_readers[_nbReaders++] = r;
    	}
		r.incDepth();
    }
    
    private void decRead() {
    	Thread t = Thread.currentThread();
    	decRead(t);
    }
    
    /**
     * Both checks enforce balanced use: ending more shared holds than were begun raises an
     * AssertionError.
     */
    private void decRead(Thread t) {
    	int idx = indexOf(t);
    	if (idx == -1) {
    		throw new AssertionError("Thread " + ThreadUtil.identity(t) + " does not hold read access to lock");
    	}
    	
    	Reader r = _readers[idx];
    	if (r.depth() == 0) {
    		throw new AssertionError("Thread " + ThreadUtil.identity(t) + " attempting to end read access to " +
    				                 "lock when depth is already equal to zero.");
    	}
    	
    	// Swap-remove: the last entry fills the freed slot. Example: readers [A,B,C] with A
    	// leaving become [C,B] and the third slot is nulled.
    	if (r.decDepth()) {
    		// remove entry (quick)
    		if (_nbReaders > 1) {
        		int i = indexOf(t);    		
        		int end = _nbReaders-1;
        		if (i < end) {
        			// need to copy last
        		    _readers[i] = _readers[end];    		    
        		}
        		_readers[end] = null;
    	    } else {
    	        // _nbReaders == 1
    	    	int i = indexOf(t);
    			_readers[i] = null;
    	    }
    		_nbReaders--;
    	}
    }
    
    protected void addingRequestToQueue(boolean exclusive) {
    }
    
    /**
     * Called under the monitor, only once no writer and no reader remain. It pops the head: a
     * shared head is granted together with each directly following shared request, and an
     * exclusive head becomes the writer. Requests whose grant() fails have timed out and are
     * skipped, and the loop goes on while nobody ended up holding the lock.
     */
    private void allowNextInQueue() {
    	boolean allowing = true;
    	while (allowing) {
    		if (_firstInQueue == null) {
    			return;
    		}
    		Request r = _firstInQueue;
    		_firstInQueue = r.next();
    		if (_firstInQueue == null) {
    			_lastInQueue = null;
    		}
			_queueSize--;
			if (!r.exclusive()) {
				boolean granting = true;
				while (granting) {
					if (r.grant()) {
						// Runs on the releasing thread but records the woken thread as a reader,
						// marked as having waited.
						incRead(r.thread(), true); // no broadcast needed since only one being allowed to proceed
					}
					// Stops at the first exclusive request. Example: queue R1, R2, W, R3 grants R1
					// and R2 and leaves W, R3 queued.
					if (_firstInQueue != null && !_firstInQueue.exclusive()) {
			    		r = _firstInQueue;
			    		_firstInQueue = r.next();
			    		if (_firstInQueue == null) {
			    			_lastInQueue = null;
			    		}
						_queueSize--;						
					} else {
						break;
					}
				}
				// If every reader in the batch had timed out, nobody holds the lock, so the next
				// request is tried.
				if (_nbReaders > 0) {
					return;
				}
			} else {
				// The writer is set before grant(), so the woken thread already finds itself
				// owner; the callback runs even before the grant, and if grant() fails the writer
				// is cleared and the next request tried.
				_writer = r.thread();
				_writeDepth = 1;
				_writerGrantTime = System.currentTimeMillis();
				ExclusiveLockNotify ln = r.lockNotify();
	    		if (ln != null) {
	    		    ln.granted();
	    		}
	    		if (r.grant()) {
	    			return;
	    		}
	    		_writer = null;
			}
    	}
    }
    
    /**
     * With checkOwner false, a thread other than the writer may end an exclusive hold.
     */
    private synchronized void end(boolean exclusive, boolean checkOwner) {
    	if (exclusive) {
    		Thread t = Thread.currentThread();
    		if (_writer == null) {
    			throw new AssertionError("Unbalanced end of exclusive lock");
    		}
    		if (checkOwner && !_writer.equals(t)) {
    			throw new AssertionError("Attempt to unlock (exclusive) lock not held");
    		}
    		// Only the outermost release frees the lock, and hand-off waits while the writer still
    		// reads. Example: beginExclusive, beginShared, endExclusive leaves no writer but one
    		// reader; the final endShared then calls allowNextInQueue.
    		if (--_writeDepth == 0) {
    			_writer = null;
    			if (_nbReaders == 0) {
    				allowNextInQueue();
    			}
    		}
    	} else {
    		decRead();
    		if (_writer == null && _nbReaders == 0) {
    			allowNextInQueue();
    		}
    	}
    }
    
    public synchronized int queueLength() {
    	return _queueSize;
    }
    
    public synchronized int maxQueueLength() {
    	return _maxQueueLength;
    }
    
    public synchronized boolean isExclusivelyLocked() {
    	if (_writer == null) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Grant time in epoch milliseconds, or -1 when there is no writer.
     */
    public synchronized long exclusiveLockTime() {
    	if (_writer == null) {
    		return -1;
    	}
    	return _writerGrantTime;
    }

    public void beginExclusive() {
    	beginExclusive(null, null);
    }
    
    public void beginExclusive(ThreadSafeOperation op) {
    	beginExclusive(null, op);
    }
    
    /**
     * Blocks only when begin queued a request; the warn interval comes from Lock and the error
     * limit from this lock's timeout.
     */
    protected void beginExclusive(ExclusiveLockNotify ln, ThreadSafeOperation op) {
    	Request r = begin(true, ln, op);
	    if (r != null) {
	    	r.waitUntilGranted(this, Lock.timeAfterWhichToWarn(), _maxWaitBeforeError);
	    }
    }
    
    public void endExclusive() {
    	end(true, true);
    }
    
    /**
     * Ends exclusive access, optionally without checking that the calling
     * thread is the holder of the exclusive lock.
     * 
     * @param checkOwner whether to check that the caller holds the lock
     */
    protected void endExclusive(boolean checkOwner) {
    	end(true, checkOwner);
    }
    
    public void beginShared() {
    	Request r = begin(false, null, null);
	    if (r != null) {
	    	r.waitUntilGranted(this, Lock.timeAfterWhichToWarn(), _maxWaitBeforeError);
	    }
    }
    
    public void beginShared(ThreadSafeOperation op) {
    	Request r = begin(false, null, op);
	    if (r != null) {
	    	r.waitUntilGranted(this, Lock.timeAfterWhichToWarn(), _maxWaitBeforeError);
	    }
    }
    
    public void endShared() {
    	end(false, true);
    }
    
    /**
     * Unlinks a timed-out request and fixes the tail and size; a request no longer linked is left
     * alone. Runs under the monitor.
     */
    private void removeFromQueue(Request r) {
    	if (r != _firstInQueue) {
    		Request pr = _firstInQueue;
    		Request rr = pr.next();
    		while (rr != null) {
        		if (r == rr) {
        			Request nr = rr.next();
        			// Removing the tail makes its predecessor the new tail.
        			if (nr == null) {
            			_lastInQueue = pr;
            			_lastInQueue.setNext(null);
        			} else {
        				pr.setNext(nr);
        			}
        			_queueSize--;
        			return;
        		} else {
        			pr = rr;
        			rr = pr.next();
        		}
        	}
    		// if passed here, then not part of queue, so just return
    		return;
    	}
    	// if passed here then it was the first one in the queue
    	_firstInQueue = r.next();
		if (_firstInQueue == null) {
			_lastInQueue = null;
		}
		_queueSize--;
    }

    /**
     * Text holds the waiter's thread and stack, then either the first reader's details or the
     * writer's hold time and stack, then the queue size.
     */
    private String timeOutMessage(Request r, long dt) {
    	String mode = (r.exclusive() ? "exclusive":"shared");    	
    	String msg = "lock id=" + _id + " waiting for " + mode + " lock for " + dt + " millisecond(s).";
    	
    	msg += "\n" + callersThreadAndStack();
    	
    	if (_writer == null) {
    		msg += "\nCurrently held for shared access by " + _nbReaders + " thread(s).";
    		if (_nbReaders > 0) {
    			// dump only the first reader
    			int nb = _nbReaders;
    			if (nb > 1) {
    				nb = 1;
    			}
    			msg += "  Dumping first " + nb + " reader(s):\n";
    			int i = 0;
    	    	// Stops after nb entries, so slots past _nbReaders, which may be null, are never
    	    	// reached.
    	    	for (Reader tr : _readers) {
    	    		long tid = tr.thread().getId();
    	    		msg += "   [" + i + "]: tid=" + tid + ", depth=" + tr.depth() +
    	    			        ", thread name at request=\"" + tr.threadNameAtEnqueue() + "\"" +
    				                ", waited before grant=" + tr.waitedBeforeGrant() + 
    				                ": " + holdersThreadAndStack(tr.thread());
    	    		i++;
    	    		if (i >= nb) {
    	    			break;
    	    		}
    	    	}
    		}
    	} else {
    		long wdt = System.currentTimeMillis() - _writerGrantTime;
    		msg += "\nCurrently exclusively held for " + wdt + " millisecond(s) by: " + holdersThreadAndStack(_writer);
    	}
    	
    	msg += "\n\nThere is/are " + _queueSize + " queued request(s).\n\n";
    	
    	return msg;
    }
    
    /**
     * Holding the lock's monitor keeps the granted check and the unlink from interleaving with
     * allowNextInQueue; a request granted by then returns normally.
     */
    private synchronized void generateLockTimeOut(Request r, long dt) {
    	if (r.granted()) {
    		return;
    	}    	
    	// not granted... so remove from queue
    	removeFromQueue(r);
    	
    	// ExLockTimeout must be unchecked, since this method declares no throws clause.
    	throw new ExLockTimeout(maxWaitBeforeTimeoutSecs(), timeOutMessage(r, dt));
    }
    
    /**
     * Prints the message through Log.createMessage to standard output; nothing is thrown and the
     * wait continues.
     */
    private synchronized void generateLockTimeWarning(Request r, long dt) {
    	if (r.granted()) {
    		return;
    	}    	
    	System.out.println(Log.createMessage(2, "mrow-lock", timeOutMessage(r, dt), true));
    }
    
    
    private static String callersThreadAndStack() {
    	Thread t = Thread.currentThread();
    	return  ThreadUtil.identity(t) +
                "\n---------\nRequestor's current stack:\n" + ThreadUtil.currentStackTrace(t) + "\n----------\n";
    }
    
    /**
     * Reads the stack of the given thread, which is usually not the current one.
     */
    private static String holdersThreadAndStack(Thread t) {
    	return  ThreadUtil.identity(t) +
		     "\n---------\nHolder's current stack:\n" + ThreadUtil.currentStackTrace(t) + "\n----------\n";
    }
    
	/**
	 * The shared hold is released in finally, so it ends even when the operation throws.
	 */
	public <T> T executeShared(LockProtectedOperation<T> op) throws Throwable {
	    beginShared();
	    try {
	        return op.execute();
	    } finally {
	        endShared();
	    }
	}

	/**
	 * A timeout in beginExclusive propagates before op runs and nothing is released; once granted,
	 * the hold ends whether op returns or throws.
	 */
	public <T> T executeExclusive(LockProtectedOperation<T> op) throws Throwable {
	    beginExclusive();
	    try {
	        return op.execute();
	    } finally {
	        endExclusive();
	    }
	}

}
