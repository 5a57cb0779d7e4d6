package arc.lock;

/**
 * <p>
 * This interface supports the concept of a lock-protected operation.
 * The idea is that Lock object can take as input an instance of LockProtectedOperation,
 * and execute it while holding the lock.
 * For example:
 * <pre><code>
 * public Object
 * someMethod(Lock lock) {
 *   class SomeOperation implements LockProtectedOperation<Object>
 *   {
 *     public Object
 *     execute() {
 *       ...
 *     }
 *   }
 *   return lock.execute(new SomeOperation());
 * }
 * </code></pre>
 * </p>
 */  
public interface LockProtectedOperation<T>
{
  public T
  execute() throws Throwable;
}
