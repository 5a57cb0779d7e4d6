/*
 * Static entry point to one process-wide LockTable named "global"; it passes lookups and listings
 * to that table and adds helpers that lock the NamedLock it finds.
 */
package arc.lock;

import java.util.Collection;

public class GlobalLockTable
{
  public static boolean
  exists(Object key) {
    return _lt.exists(key);
  }

  public static NamedLock
  find(Object key) {
    return _lt.find(key);
  }

  public static NamedLock
  find(Object key,boolean ifNotExists) {
    return _lt.find(key,ifNotExists);
  }

  public static NamedLock
  lock(Object key) throws Throwable {
    NamedLock nl = find(key);
    try {
      return nl.lock();
    } catch (Throwable t) {
      _lt.release(nl);
      throw t;
    }
  }
    
  public static NamedLock
  lockIfNotFound(Object key) throws Throwable {
    NamedLock nl = find(key,true);
    // find with true may return null, in which case nothing is locked and null is returned.
    if (nl == null) {
      return null;
    } else {
      try {
        return nl.lock();
      } catch (Throwable t) {
        _lt.release(nl);
        throw t;
      }
    }
  }
    
  public static Collection<NamedLock>
  locks() {
    return _lt.locks();
  }

  private static LockTable _lt;

  static {
    _lt = new LockTable("global");
  }
}
