package arc.lock;

import arc.utils.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The LockTable is an associative array of 'NamedLock' objects where the key
 * for the array is an Object (eg. a specific String or another complex Object
 * like a D4Path or API path object). As long as Objects properly implement the
 * equals(...) and hashCode() methods (typically by delegating to a uniquely
 * identifying characteristic of the Object (eg. a String member that uniquely
 * distinguishes different instances of the Object), the table will hold
 * different NamedLocks for Objects that represent unique instances of
 * the Object.
 */
public class LockTable {

    /**
     * Thrown by release when a lock's reference count drops below zero, which means release was
     * called more times than find handed the lock out.
     */
    public static class ExTooManyLockReleases extends Exception {
        public ExTooManyLockReleases(NamedLock lock) {
            super("The lock '" + lock.key()
                    + "' has been released too many times");
        }
    }

    /**
     * Registry of every table, keyed by name. A new table with an existing name replaces the
     * earlier one here. It is only touched inside static synchronized methods, so the class
     * monitor guards it.
     */
    private static Map _lockTables = new HashMap();

    private static LockTableExternalState _es = null;

    public static void setExternalStateDump(LockTableExternalState es) {
        _es = es;
    }

    private String _name;

    private HashMap _locks = new HashMap();

    public LockTable(String name) {
        _name = name;
        addLockTable(this);
    }

    public String name() {
        return _name;
    }

    /**
     * Returns a copy so callers can iterate without holding the class monitor while tables are
     * being added.
     */
    public static synchronized Collection lockTables() {
        return new ArrayList(_lockTables.values());
    }

    protected static String dumpTablesAndExternalState() {
        return dumpTables(_es);
    }

    public static String dumpTablesToString() {
        return dumpTablesToString(null);
    }

    public static String dumpTablesToString(LockTableExternalState es) {
        StringBuffer sb = new StringBuffer();
        sb.append("===============(B) LOCK TABLES DUMP ================== \n");
        sb.append("\n");
        sb.append("  At: ");
        sb.append(DateTime.currentTimeAsString(true));
        sb.append("\n\n");
        Collection tables = lockTables();
        Iterator it = tables.iterator();
        while (it.hasNext()) {
            LockTable lt = (LockTable) it.next();
            lt.dump(sb);
            sb.append("\n");
        }
        if (es != null) {
            String state = es.dumpExternalState();
            if (state != null) {
                sb.append(state);
            }
        }

        sb.append("===============(E) LOCK TABLES DUMP ================== \n");
        return sb.toString();
    }

    public static String dumpTables() {
        return dumpTables(null);
    }

    /**
     * Prints the dump to standard output as well as returning it.
     */
    private static String dumpTables(LockTableExternalState es) {
        String ltd = dumpTablesToString(es);
        System.out.println(ltd);
        return ltd;
    }

    public synchronized void dump(StringBuffer sb) {
        sb.append("  Lock Table: ");
        sb.append(name());
        sb.append("\n");
        Collection locks = _locks.values();
        Iterator it = locks.iterator();
        while (it.hasNext()) {
            NamedLock nl = (NamedLock) it.next();
            nl.dump(sb);
            sb.append("\n");
        }
    }

    public synchronized boolean exists(Object key) {
        return _locks.containsKey(key);
    }

    public NamedLock find(Object key) {
        return find(key, false);
    }

    /**
     * Creates the lock the first time a key is seen and counts every caller, so each non-null
     * result must be paired with exactly one release. With nullIfExists set, an existing entry
     * yields null and its count is left unchanged.
     */
    public synchronized NamedLock find(Object key, boolean nullIfExists) {
        NamedLock l = (NamedLock) _locks.get(key);
        if (l == null) {
            l = new NamedLock(this, key, null);
            _locks.put(key, l);
        } else if (nullIfExists) {
            return null;
        }
        l.incRc();
        return l;
    }

    public synchronized Collection locks() {
        return new ArrayList(_locks.values());
    }

    /**
     * The entry is removed only when the count reaches zero, so the map holds only keys still in
     * use. For example, two finds followed by two releases leave the key absent, and the next find
     * builds a fresh NamedLock.
     */
    public synchronized void release(NamedLock lock) throws Throwable {
        int rc = lock.decRc();
        if (rc < 0) {
            throw new ExTooManyLockReleases(lock);
        }
        if (rc == 0) {
            _locks.remove(lock.key());
        }
    }

    private static synchronized void addLockTable(LockTable t) {
        _lockTables.put(t.name(), t);

    }

}
