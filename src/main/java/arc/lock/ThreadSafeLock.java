package arc.lock;

import arc.clock.SystemClock;
import arc.streams.log.Log;
import arc.utils.DeadlockMonitor;

import java.util.Date;

/**
 * The ThreadSafeLock class is a replacement for java's 
 * synchronized construct making locking explicit.
 * <p>
 * It supports both shared and exclusive lock access and
 * provides some simple debugging by holding lock thread information.
 * <p>
 * Lock attempts that generate a possible deadlock or cannot
 * be acquired within the timeout result in
 * an ExTimeout exception being thrown.
 */
public class ThreadSafeLock {
    // the default deadlock timeout in milliseconds

    static public final long DEADLOCK_TIMEOUT = 60000;
    static public final boolean DEFAULT_DUMP_TABLES = false;
    // Lock type definitions
    final static public int SHARED = 1;
    final static public int EXCLUSIVE = 2;
    // The exclusive locker
    private LockRequest _elr = null;
    // The number of acquisitions held by the exclusive locker.
    private int _rc = 0;
    // The number of outstanding read/write locks, this is used
    // to track outstanding shares.
    private int _rcount = 0;
    // Lock queue id used to track requests for access. This
    // is provides a general serialization number of each
    // request for access.
    private int _queueId = 0;
    // The type of lock being held currently (SHARED or EXCLUSIVE).
    private int _type = 0;
    // Requests in queue for this lock.
    private int _nbWaiting = 0;
    // Holder context. This is useful information when tracing.
    private String _context = null;
    /**
     * Debug set of lock requests, one slot per thread, grown four slots at a time. Null slots are
     * free for reuse.
     */
    private LockRequest _lrs[] = new LockRequest[1];
    // _tracing: read only tracing
    private static boolean _tracing = false;
    /**
     * Volatile because it can be changed from any thread without holding this monitor.
     */
    private static volatile long _deadlockTimeout = DEADLOCK_TIMEOUT;
    private static volatile boolean _dumpLockTables = DEFAULT_DUMP_TABLES;


    // constructors/inits
    public ThreadSafeLock() {
    }
    
    public ThreadSafeLock(String context) {
        _context = context;
    }
    
    public static void setDumpLockTables(boolean dumpLockTables){
        _dumpLockTables = dumpLockTables;
    }

    public static long deadlockTimeout() {
        return _deadlockTimeout;
    }

    public static void setDeadlockTimeout(long time) {
        _deadlockTimeout = time;
    }

    /**
     * Acquire an exclusive lock with default timeouts.
     *     
     * @throws NamedLock.ExTimeout If timeout occurs, default (deadlock or timeout)
     *     when waiting for lock to be released.
     */
    public void lock() throws NamedLock.ExTimeout {
        lock(EXCLUSIVE,null,-1,_deadlockTimeout);
    }

    /**
     * Acquire an exclusive lock for the provided key with default timeouts.
     * @param key A key with valid toString method.
     *     
     * @throws NamedLock.ExTimeout If timeout occurs, default (deadlock or timeout)
     *     when waiting for lock to be released.
     */
    public void lock(Object key) throws NamedLock.ExTimeout {
        lock(EXCLUSIVE,key,-1,_deadlockTimeout);
    }

    /**
     * Acquire a lock of the given type. Default timeouts apply.
     * @param type Type of lock, SHARED or EXCLUSIVE.
     * @return this
     * @throws NamedLock.ExTimeout If timeout occurs, default (deadlock or timeout)
     *     when waiting for lock to be released.
     */
    public ThreadSafeLock lock(int type) throws NamedLock.ExTimeout {
        return lock(type, null,-1,_deadlockTimeout);
    }

    /**
     * Acquire a lock of the given type for the provided key. Default
     * timeouts apply.
     * @param type Type of lock, SHARED or EXCLUSIVE.
     * @param key A key with valid toString method.
     * @return this
     * @throws NamedLock.ExTimeout If timeout occurs, default (deadlock or timeout)
     *     when waiting for lock to be released.
     */
    public ThreadSafeLock lock(int type, Object key) throws NamedLock.ExTimeout {
        return lock(type, key, -1, _deadlockTimeout);
    }

    /**
     * Acquire a lock of the given type for the provided key. Specific
     * timeouts apply.
     * @param type Type of lock, SHARED or EXCLUSIVE.
     * @param key A key with valid toString method.
     * @param timeout the max time to wait for lock in milliseconds.
     *     Disabled if timeout is -1.
     * @param deadlockTimeout time to wait before checking for deadlock to occur
     * @return this
     * @throws NamedLock.ExTimeout If timeout occurs, default (deadlock or timeout)
     *     when waiting for lock to be released.
     */
    public synchronized ThreadSafeLock lock(int type, Object key, long timeout, long deadlockTimeout) throws NamedLock.ExTimeout {
        // The request is recorded before waiting so deadlock reports can list it. It must be
        // removed again if acquiring fails.
        LockRequest lr = addLockRequest(type,key);
        try {
            if (_tracing)
                lr.dumpLock();
            long start = SystemClock.currentTimeMillis();
            waitToAcquire(lr,key,_context,type,start,timeout,deadlockTimeout);

            // If the lock is exclusive, then by defn it is locked by me now.
            // Depending on the lock type, one may need to wait for either
            // all readers to finish. Basically, a read/shared lock gets
            // access if the locker is someone else or no one has it.
            // However, an exclusive lock can only be obtained once nobody else
            // is reading the data. In other words, multiple readers are
            // allowed but not writers. Writing implies exclusive.
            if (_type == EXCLUSIVE) 
                return this;
            else if (type == SHARED) {
                // the lock is shared
                _rcount++;
                // before releasing wait, tag the the rset to know it was
                // waiting within this specific queue.
                lr.setGranted();

                // A shared holder only keeps the exclusive slot long enough to register as a
                // reader. It gives the slot back at once so other readers and writers can take it.
                release();
                // and we are at it again
                ++_queueId;
                _type = SHARED;
                if (_tracing)
                    lr.dumpLock();
             }
            else {
                // requested lock is exclusive
                waitForNoReaders(0,lr,key,_context,type,start,timeout,deadlockTimeout);
                lr.setGranted();
                ++_queueId;
                _type = EXCLUSIVE;
                if (_tracing)
                    lr.dumpLock();
            }
         }
        catch (NamedLock.ExTimeout toe) {
            // Drop the debug entry for a request that never got the lock, so later lookups do not
            // find it.
            removeLockRequest(lr);
            throw toe;
        }
        return this;
    }    

    /**
     * This method allows an existing shared lock to promote itself to exclusive.
     * @param type Type of the new lock, SHARED or EXCLUSIVE.
     * @param key A key with valid toString method.
     * @param timeout the max time to wait for lock in milliseconds.
     * @param deadlockTimeout time to wait before checking for deadlock to occur
     * @throws NamedLock.ExTimeout If timeout occurs, default (deadlock) when waiting for lock.
     */
    public synchronized void promote(int type,Object key,long timeout,long deadlockTimeout) throws Throwable {
        // attempt to promote
        if (type == _type)
            return;
        // Promotion only goes from SHARED to EXCLUSIVE. Any other request is ignored.
        if (type == SHARED)
            // Cannot promote to a sharable lock.
            return;

        LockRequest lr = lockRequest();
        if (lr == null)
            throw new Exception("LOCK ERROR: promote: attempt to promote lock " + key + " when no previous lock request found");
        Thread thisThread = Thread.currentThread();
        // The caller already holds the exclusive slot, so nothing is promoted. This is reported
        // only as a printed stack trace.
        if ((_elr != null) && (_elr.thread().equals(thisThread))) {
            new Exception("LOCK ERROR: promote: type does not match lock status..").printStackTrace();
            lr.dumpLock();
            return;
        }
        
        lr.promote();
        if (_tracing)
            lr.dumpLock();

        // This thread stops counting as a reader before it waits. Otherwise it would wait forever
        // on its own share.
        --_rcount;
        // If there are no shared clients left, then nothing is using it
        // If there are shared clients left, after this lock the host will need
        // wait until these clients are gone.
        try {
            long start = SystemClock.currentTimeMillis();
            waitToAcquire(lr,key,_context,type,start,timeout,deadlockTimeout);
            if (_rcount > 0)
                waitForNoReaders(0,lr,key,_context,type,start,timeout,deadlockTimeout);
            lr.setGranted();
            _type = type;
        }
        catch (Throwable t) { 
            // restore this reader before rethrowing
            ++_rcount;
            throw t;
        }
        if (_tracing)
            lr.dumpLock();
    }    

    /**
     * @return The lock type shared or exclude
     */
    public int type() {
        return _type;
    }

    /**
     * @return The exlcusive locker, if one exists.
     */
    public LockRequest locker() {
        return _elr;
    }

    /**
     * @return The number of shared lock holders.
     */
    public int rcount() {
        return _rcount;
    }

    /**
     * Unlock the lock held. Exception thrown if no
     * current lock held.
     * @throws Throwable If lock not held.
     */
    public synchronized void unlock() throws Throwable {
        unlock(null);
    }

    /**
     * Unlock the exclusive/shared lock held.  Exception thrown if no
     * current lock held.
     * @param key A key, not used.
     * @throws Throwable If lock not held.
     */
    public synchronized void unlock(Object key) throws Throwable {
        // The held request is found by the calling thread. The key argument plays no part.
        LockRequest lr = lockRequest();
        if (lr == null) {
            throw new Exception("LOCK ERROR: unlock: attempt to unlock a lock not held.");
        }

        if (_tracing)
            lr.dumpUnlock();
        // Unlocking always frees the thread's debug slot, even when the exclusive count stays
        // above zero after a nested lock.
        removeLockRequest(lr);
        if (_type == SHARED) {
            // shared lock, reduce readers. If zeroed, then let others
            // try to lock out.
            --_rcount;
            if (_rcount < 0)
                System.out.println("oops!");
            // The last reader clears the type, so a writer waiting in waitForNoReaders can go
            // ahead.
            if (_rcount == 0) {
                _type = 0;
                if (_nbWaiting > 0)
                    notifyAll();
            }
        }
        else {
            // Release lowers the re-entry count. The lock is only freed when the count reaches
            // zero.
            release();
            // Notify others
            if (_nbWaiting > 0)
                notifyAll();
        }
    }

    /**
     * @return Returns true if locked, else false if not.
     */
    public synchronized boolean isLocked() {
        if (_elr == null)
            return false;
        else
            return true;
    }

    /**
     * Gives a text name of the lock type for debugging.
     * @return The lock type name of the type supplied for debuggin.
     */
    public static String lockTypeName(int type) {
        switch (type) {
        case SHARED:
            return "SHARED";
        case EXCLUSIVE:
            return "EXCLUSIVE";
        }
        return "<unknown>";
    }

    /**
     * Used to dump state of lock.
     * @param sb The string buffer to gather information from lock state.
     */
    public void dump(StringBuffer sb) {
        if (_elr != null) {
            sb.append("Locked:\n");
            _elr.dump(sb);
        }
        sb.append("\n");
        sb.append(LockRequest.dumpAsString(_lrs));
    }

    /**
     * Mainly useful for debugging and should not be used for
     * application control logic.
     * @return state of the lock as a string.
     */
    @Override
    public String toString() 
    {
        String locker;
        if (_elr == null)
            locker = "none";
        else
            locker = _elr.threadIdentity() + " since=" + new Date(_elr.requestTime());

        return lockTypeName(_type) + 
          ", rc=" + _rc + 
          ", rcount=" + _rcount  +
          ", requested/locked by (thread): " + locker;
    }
    
    /**
     * Spin until lock is realized or time expires.
     * @throws NamedLock.ExTimeout If the timeout or deadlock timeout expires.
     */
    private synchronized void waitToAcquire(LockRequest lr, Object key, String context, int type, long start, long timeout, long deadlockTimeout) throws NamedLock.ExTimeout {
        long dlstart = SystemClock.currentTimeMillis();
        int qid = _queueId;
        while (!acquire(lr,1000)) {
            // this check is important if a lock gets stuck
            // Note the two wait times, one is the request, the other
            // is the two step probe to confirm if we really are
            // deadlocked. Some valid operations will take a long time, others detect
            // conflict and fail.
            long now = SystemClock.currentTimeMillis();
            if (timeout > 0) {
                long dt = now - start;
                if (dt > timeout) {
                    notifyOfTimeout(dt);
                    throw new NamedLock.ExTimeout(key,lockTypeName(type));
                }
            }
            else if (deadlockTimeout > 0) {
                long dt = now - dlstart;
                if (dt > deadlockTimeout) {
                    if (qid == _queueId) {
                        notifyOfDeadlock(dt);
                        LockRequest[] oars = ownerAndRequestors();
                        throw new NamedLock.ExDeadlock(key,lockTypeName(type),context,oars,_rcount);
                    }
                    else {
                        qid = _queueId;
                        dlstart = SystemClock.currentTimeMillis();
                    }
                }
            }
            if (_tracing)
                lr.dumpWait();
        }
    }

    /**
     * Wait until the number of readers drops to maxNbReaders.
     * @throws NamedLock.ExTimeout If the timeout or deadlock timeout expires.
     */
    private synchronized void waitForNoReaders(int maxNbReaders, LockRequest lr, Object key, String context, int type, long start, long timeout, long deadlockTimeout) throws NamedLock.ExTimeout {
        int qid = _queueId;
        long dlstart = SystemClock.currentTimeMillis();
        
        while (_rcount > maxNbReaders) {
            ++_nbWaiting;
            try {
                // due to the risk of deadlock, never wait forever
                wait(200);
            }
            catch (InterruptedException  ie) {
                // ignored, carry on
            }
            catch (Throwable t) { 
                // pass
            }
            finally {
                --_nbWaiting;
            }

            if (_rcount > maxNbReaders) {
                // this check is important if a lock gets stuck
                long now = SystemClock.currentTimeMillis();
                if (timeout > 0) {
                    long dt = now - start;
                    if (dt > timeout) {
                        notifyOfTimeout(dt);
                        release();
                        throw new NamedLock.ExTimeout(key,lockTypeName(type));
                    }
                }
                else if (deadlockTimeout > 0) {
                    long dt = now - dlstart;
                    if (dt > deadlockTimeout) {
                        if (qid == _queueId) {
                            notifyOfDeadlock(dt);
                            LockRequest[] oars = ownerAndRequestors();
                            release();
                            throw new NamedLock.ExDeadlock(key,lockTypeName(type),context,oars,_rcount);
                        }
                        else {
                            // the queue moved on, restart the deadlock window
                            qid = _queueId;
                            dlstart = SystemClock.currentTimeMillis();
                        }
                    }
                }
                release();                
                if (_tracing)
                    lr.dumpWait();
                if (_nbWaiting > 0)
                    notifyAll();
                // Tricky: this is how we get immediate access
                waitToAcquire(lr,key,context,type,start,timeout,deadlockTimeout);
            }
        }
    }

    /**
     * Called with a limit of ms milliseconds, this returns false after one timed wait if another
     * thread still owns the lock. With -1 it waits without limit. The owning thread can re-enter,
     * and each entry raises _rc.
     */
    private synchronized boolean acquire(LockRequest lr, long milliSeconds) {
        // Waits while another thread holds the lock and returns false if
        // it is still held after a timed wait. Note, this allows one thread
        // to have a lock multiple times. It simply increments the lock counter.
        if ((_elr != null) && (!_elr.thread().equals(Thread.currentThread()))) {
            do {
                ++_nbWaiting;
                try {
                    if (milliSeconds == -1)
                        wait();
                    else
                        wait(milliSeconds);
                }
                catch (InterruptedException  ie) {
                    // ignored, carry on
                }
                catch (Throwable t) { 
                    // pass
                }
                finally {
                    --_nbWaiting;
                }
                // The result is false only if the lock is still owned. If the owner left during
                // the wait, the loop ends and the lock is taken.
                if ((milliSeconds > -1) && (_elr != null))
                    return false;
            }
            while (_elr != null);
            if ((_elr != null) && (!_elr.thread().equals(Thread.currentThread()))) {
                return false;
            }
        }
        if (_elr == null)
            _elr = lr;

        ++_rc;
        return true;
    }

    /**
     * Returns true only when the last nested acquisition goes away, which clears the owner and the
     * type. Readers that remain keep the type shared, so their unlock still sees a shared lock.
     */
    private boolean release() {
        if (_elr != null) {
            --_rc;
            if (_rc == 0) {
                _type = (_rcount > 0) ? SHARED : 0;            
                _elr = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Records a new lock request in the debug set.
     * @param type
     * @param key
     * @return the new lock request
     */
    private LockRequest addLockRequest(int type, Object key) {
        LockRequest lr = new LockRequest(type,key);

        // Reuse the first free slot before growing the array.
        for (int i = 0; i < _lrs.length; i++)
            if (_lrs[i] == null) {
                _lrs[i] = lr;
                return lr;
            }

        // add a block of 4 at  time
        LockRequest[] lrs = new LockRequest[_lrs.length + 4];
        System.arraycopy(_lrs,0,lrs,0,_lrs.length);
        lrs[_lrs.length] = lr;
        for (int i = _lrs.length + 1; i < lrs.length; i++)
            lrs[i] = null;
        _lrs = lrs;
        return lr;
    }

    private LockRequest lockRequest() {
        Thread t = Thread.currentThread();
        for (int i = 0; i < _lrs.length; i++) {
            LockRequest lr = _lrs[i];
            if (lr != null)
                if (lr.thread().equals(t))
                    return lr;
        }
        return null;
    }

    /**
     * Entries are matched by thread, not by identity, so the first entry for that thread is the
     * one removed.
     */
    private void removeLockRequest(LockRequest lr) {
        for (int i = 0; i < _lrs.length; i++) {
            LockRequest flr = _lrs[i];
            if (flr == null)
                continue;
            if (flr.thread().equals(lr.thread())) {
                _lrs[i] = null;
                return;
            }
        }
        System.out.println(Log.createMessage(2, "lock", "failed to remove lock request from debug set."));
    }

    private void notifyOfTimeout(long time) {
        String dmp;
        if (_dumpLockTables)
            dmp = LockTable.dumpTablesAndExternalState();
        else
            dmp = dumpLockIssue("timeout", time);
        if (dmp != null)        
            notifyOfDeadlock(dmp);
    }

    private void notifyOfDeadlock(long time) {
        String dmp;
        if (_dumpLockTables)
            dmp = LockTable.dumpTablesAndExternalState();
        else
            dmp = dumpLockIssue("timeout, potential deadlock", time);        
        if (dmp != null){
            notifyOfDeadlock(dmp);
        }
    }
 
     /**
      * Fallback key for messages. It is read from the first slot when nobody holds the exclusive
      * slot.
      */
     private String key() {
        if (_elr == null) {
            if ((_lrs != null) && (_lrs.length > 0))
                return _lrs[0].keyName();
            return "unknown";
        }
        else
            return _elr.keyName();
    }

    private String dumpLockIssue(String type, long time) {
        String dmp = 
          "Lock issue: " + type + " after waiting: " 
          + SystemClock.milliTimeAsSecs(time) + " sec(s): " 
          + key();

        System.out.println(
            Log.createMessage(1,"lock", 
                 dmp
              )
            );
        return dmp;
    }
    
    private static void notifyOfDeadlock(String details)
    {
        DeadlockMonitor.notifyOfDeadlock(details);
    }

    /**
     * Returns the owner first, then every debug slot, including empty ones, for deadlock reports.
     * Example: with 5 slots and an owner, the result has length 6.
     */
    private LockRequest[] ownerAndRequestors() {
        if (_elr == null)
            return _lrs;
        else {
            LockRequest[] lrs = new LockRequest[_lrs.length+1];
            lrs[0] = _elr;
            for(int i = 0; i < _lrs.length; i++)
                lrs[i + 1] = _lrs[i];
            return lrs;
        }
    }
    
}
