/*
 * Represents one reference-counted entry of a LockTable, keyed by an arbitrary object, with the
 * actual shared or exclusive locking delegated to a ThreadSafeLock. LockTable.find creates or
 * reuses the entry and raises its count. unlock releases the underlying lock, then calls
 * LockTable.release, which lowers the count and removes the entry at zero. Equality and hashing
 * follow the key, so entries for equal keys compare equal.
 */
package arc.lock;

import arc.utils.ThreadUtil;

import java.util.Collections;
import java.util.List;

public class NamedLock implements HasLock {

    /**
     * Type codes passed to ThreadSafeLock by lock(int...) and promote.
     */
    public static final int SHARED = 1;
    public static final int EXCLUSIVE = 2;

    /**
     * Message names the current thread, the key's class and the key.
     */
    public static class ExTimeout extends Exception {
        public ExTimeout(Object key, String lockType) {
            super(ThreadUtil.identity(Thread.currentThread())
                    + ": lock timeout on [lock object type="
                    + key.getClass().getName() + "] " + key
                    + " when attempting to obtain " + lockType + " lock.");
        }

        public ExTimeout(String msg) {
            super(msg);
        }
    }

    /**
     * Extends ExTimeout so callers catching timeouts also catch it; the message adds the reader
     * count, optional context and a dump of the given requests.
     */
    public static class ExDeadlock extends ExTimeout {
        public ExDeadlock(Object key, String lockType, String context,
                LockRequest[] lrs, int rcount) {
            super(message(key, lockType, context, lrs, rcount));
        }

        private static String message(Object key, String lockType,
                String context, LockRequest[] lrs, int rcount) {
            String msg = ThreadUtil.identity(Thread.currentThread())
                    + ": possible deadlock - lock timeout on";
            if (key == null) {
                msg += " unspecified key ";
            } else {
                msg += " [lock object type=" + key.getClass().getName() + "] "
                        + key;
            }
            msg += " when attempting to obtain " + lockType
                    + " lock [nb. readers=" + rcount + "]";
            if (context != null) {
                msg += " Context: " + context;
            }
            msg += requests(lrs);
            return msg;
        }

        private static String requests(LockRequest[] lrs) {
            // A null request array adds nothing to the message.
            if (lrs == null) {
                return "";
            }
            return "\n" + LockRequest.dumpAsString(lrs);
        }
    }

    /**
     * Owning table, used to give back this entry's reference on unlock or timeout.
     */
    private LockTable _lt;
    private Object _key;
    /**
     * Outstanding find calls not yet matched by release; changed only through incRc and decRc.
     */
    private int _rc;
    private ThreadSafeLock _lock;

    public Object key() {
        return _key;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NamedLock) {
            NamedLock ol = (NamedLock) o;
            // Requires a non-null key, as do hashCode and dump.
            return _key.equals(ol._key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return _key.hashCode();
    }

    public int type() {
        return _lock.type();
    }

    public Thread locker() {
        LockRequest lr = _lock.locker();
        if (lr != null) {
            return lr.thread();
        }
        return null;
    }

    public boolean isLocked() {
        return _lock.isLocked();
    }

    public int rcount() {
        return _lock.rcount();
    }

    /**
     * This and the next two call ThreadSafeLock directly and, unlike lock(int, long, long), do not
     * give back the table reference on timeout.
     */
    public NamedLock lock() throws ExTimeout {
        _lock.lock(_key);
        return this;
    }

    public NamedLock lockExclusive() throws ExTimeout {
        _lock.lock(EXCLUSIVE, _key);
        return this;
    }

    public NamedLock lockShared() throws ExTimeout {
        _lock.lock(SHARED, _key);
        return this;
    }

    public NamedLock lock(int type) throws ExTimeout {
        return lock(type, -1L, ThreadSafeLock.deadlockTimeout());
    }

    public NamedLock lock(int type, long timeout) throws ExTimeout {
        return lock(type, timeout, ThreadSafeLock.deadlockTimeout());
    }
    
    /**
     * On ExTimeout the reference taken by LockTable.find is given back, so the caller should not
     * unlock afterwards; a failure in that release is ignored and the timeout rethrown.
     */
    public NamedLock lock(int type, long timeout, long deadlockTimeout) throws ExTimeout {
        try {
            _lock.lock(type, _key, timeout, deadlockTimeout);
            return this;
        } catch (ExTimeout to) {
            // on timeout, drop this lock's reference from the table
            try {
                _lt.release(this);
            } catch (Throwable t) {
            }
            throw to;
        }
    }

    public void promote(int type, long timeout) throws Throwable {
        _lock.promote(type, _key, timeout, ThreadSafeLock.deadlockTimeout());
    }

    public void promote(int type, long timeout, long deadlockTimeout) throws Throwable {
        _lock.promote(type, _key, timeout, deadlockTimeout);
    }

    @Override
    public void unlock() throws Throwable {
        // Releases the lock before the table reference; when the count reaches zero the table
        // drops this entry and a later find builds a new one.
        _lock.unlock(_key);
        _lt.release(this);
    }

    public static void unlockAll(List<NamedLock> locks) throws Throwable {
        if (locks == null) {
            return;
        }
        // Reverses the caller's list in place, then unlocks newest first; the first failure stops
        // the loop and leaves the rest locked.
        Collections.reverse(locks);
        for (NamedLock nl : locks) {
            nl.unlock();
        }
    }

    public void dump(StringBuffer sb) {
        sb.append("    Lock: ");
        sb.append(_key.toString());
        sb.append(" [rc=");
        sb.append(_rc);
        sb.append("]:\n");
        _lock.dump(sb);
    }

    /**
     * Starts at count 0; LockTable.find increments it right after construction.
     */
    public NamedLock(LockTable lt, Object key, String name) {
        _lt = lt;
        _key = key;
        _rc = 0;
        _lock = new ThreadSafeLock(name);
    }

    /**
     * Synchronized on this entry; LockTable calls these while holding its own monitor.
     */
    public synchronized int incRc() {
        return ++_rc;
    }

    public synchronized int decRc() {
        return --_rc;
    }
}
