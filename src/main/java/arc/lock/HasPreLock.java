package arc.lock;

/** Extends interface HasLock with method isActive */

public interface HasPreLock extends HasLock
{
  /**
   * Reports whether the pre-lock is still in effect.
   */
  boolean
  isActive();
}
