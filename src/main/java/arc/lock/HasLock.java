/*
 * Common contract for objects whose held lock the caller gives up through unlock.
 */
package arc.lock;

public interface HasLock
{
  void
  unlock() throws Throwable;
}
