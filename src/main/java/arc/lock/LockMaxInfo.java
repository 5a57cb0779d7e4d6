/*
 * Immutable record of a queue high-water mark and the clock time it was reached; Lock replaces it
 * on each new maximum.
 */
package arc.lock;

public class LockMaxInfo
{
  public
  LockMaxInfo(int maxQueueLength,long timeAtMaxQueueLength) {
    _maxQueueLength = maxQueueLength;
    _timeAtMaxQueueLength = timeAtMaxQueueLength;
  }

  public int
  maxQueueLength() {
    return _maxQueueLength;
  }

  public long
  timeAtMaxQueueLength() {
    return _timeAtMaxQueueLength;
  }

  private int  _maxQueueLength;
  private long _timeAtMaxQueueLength;
}
