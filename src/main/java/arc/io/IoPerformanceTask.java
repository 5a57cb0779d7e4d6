/*
 * Runs one endpoint through a timed write and then a timed read on its own thread, while other
 * threads block until each phase is done. run marks the task ready, passes the write gate, times
 * write after prepareToWrite, signals write completion, passes the read gate, then times read
 * after prepareToRead; the endpoint is discarded either way. A failure is stored and both
 * completion flags are set, so every waiter wakes and rethrows it.
 */
package arc.io;

import arc.clock.SystemClock;
import arc.lock.Gate;

class IoPerformanceTask
  implements Runnable
{
  public IoPerformanceTask(
                 IoPerformance.EndPoint         ep,
                 long                           size,
                 boolean                        sync,
                 Gate                           wg,
                 Gate                           rg)
  {
    _ep     = ep;
    _size   = size;
    _sync   = sync;
    _wg     = wg;
    _rg     = rg;
  }

  /**
   * Loops on the monitor so wakeups that arrive before the flag is set, and interrupts, are
   * absorbed; a stored error is rethrown once the flag is seen.
   */
  public synchronized void waitUntilReady()
    throws Throwable
  {
    while (!_ready) {
      try {
        this.wait();
      } catch (Throwable t) {
      }
    }

    if (_error != null) {
      throw _error;
    }
  }

  private synchronized void ready()
  {
    _ready = true;
    this.notifyAll();
  }

  public synchronized void waitUntilCompleteWriting()
    throws Throwable
  {
    while (!_completeWriting) {
      try {
        this.wait();
      } catch (Throwable t) {
      }
    }

    if (_error != null) {
      throw _error;
    }
  }

  /**
   * Milliseconds spent in write alone; prepareToWrite falls outside the timed span.
   */
  public long timeToWrite()
  {
    return _timeToWrite;
  }
  
  private synchronized void completedWriting()
  {
    _completeWriting = true;
    this.notifyAll();
  }

  public synchronized void waitUntilCompleteReading()
    throws Throwable
  {
    while (!_completeReading) {
      try {
        this.wait();
      } catch (Throwable t) {
      }
    }

    if (_error != null) {
      throw _error;
    }
  }

  public long timeToRead()
  {
    return _timeToRead;
  }
  
  private synchronized void completedReading()
  {
    _completeReading = true;
    this.notifyAll();
  }

  @Override
  public void run()
  {
    ready();
    _wg.pass();
    try {
      try {
        _ep.prepareToWrite(0L,_size,_sync);
        long t1 = SystemClock.currentTimeMillis();
        _ep.write(0L,_size);
        long t2 = SystemClock.currentTimeMillis();

        _timeToWrite = t2 - t1;
        
        completedWriting();
          
        _rg.pass();

        _ep.prepareToRead(0L,_size);
        long t11 = SystemClock.currentTimeMillis();
        _ep.read(0L,_size);
        long t21 = SystemClock.currentTimeMillis();

        _timeToRead = t21 - t11;
          
        completedReading();
      } finally {
        _ep.discard();
      }
    } catch (Throwable t) {
      // Setting both flags here keeps waitUntilCompleteWriting and waitUntilCompleteReading from
      // blocking forever after a failure.
      _error = t;

      completedWriting();
      completedReading();
    }
  }
  
  private long                 _size;
  private boolean              _sync;
  private Throwable            _error = null;
  private IoPerformance.EndPoint _ep;
  private Gate                 _wg;
  private Gate                 _rg;
  private boolean              _ready = false;
  private boolean              _completeWriting = false;
  private boolean              _completeReading = false;
  private long                 _timeToWrite;
  private long                 _timeToRead;
  
}
