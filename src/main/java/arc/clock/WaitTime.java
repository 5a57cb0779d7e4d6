package arc.clock;

/**
 * A notifier for an elapsed time interval. Threads waiting on it can be
 * paused, resumed, aborted or released early.
 */
public class WaitTime {

    
    /**
     * The delta time of the timer.
     */
    private long _time;
    
    /**
     * Flag indicating whether the timer is paused.
     */
    private boolean _paused;
    
    /**
     * Flag indicating whether the timer is aborted.
     */
    private boolean _aborted;
    
    /**
     * Internal start time.  
     */
    private long _t1 = Long.MIN_VALUE;
    
    /**
     * The object to synchronize on.
     */
    private Object _synchronizer;

    /**
     * Waiting threads synchronize on this instance.
     */
    public WaitTime(long time) {
        _synchronizer = this;

        _time = time;
    }

    /**
     * Lets several timers share one monitor, so a notifyAll on it wakes waiters of all of them.
     */
    public WaitTime(Object synchronizer, long time) {
        _synchronizer = synchronizer;

        _time = time;
    }
    
    /**
     * Get the delta time.  This is the time length of this timer.
     * @return The delta time for this timer.
     */
    public synchronized long time() {
        synchronized (_synchronizer) {
            return _time;
        }
    }
    
    /**
     * Reset the delta time for this timer.
     * @param time The new delta time.
     */
    public void setTime(long time) {
        synchronized (_synchronizer) {
            _time = time;
            // Wakes any waiter so it can recompute its remaining time from the new value.
            _synchronizer.notifyAll();
        }
    }

    /**
     * Return the time remaining before this timer fires.
     * Note that if the timer is paused this returned value is stale.
     * @return The time remaining before this timer fires, or -1 if not waiting.
     */
    public long remainingTime() {
        synchronized (_synchronizer) {
            if (_t1 == Long.MIN_VALUE) return -1;
            
            // For example, a time of 5000 ms with 1200 ms elapsed gives 3800; an overrun is
            // reported as 0.
            long dt = _time-
                    SystemClock.deltaTimeMillis(_t1);
            if (dt <= 0) {
                return 0;
            } else {
                return dt;
            }
        }
    }
    
    public boolean paused() {
        synchronized (_synchronizer) {
            return _paused;
        }
    }

    public void pause() {
        synchronized (_synchronizer) {
            _paused = true;
        }
    }

    public void resume() {
        synchronized (_synchronizer) {
            _paused = false;
            _synchronizer.notifyAll();
        }
    }
    
    public void fireNow() {
        synchronized (_synchronizer) {
            // Long.MIN_VALUE tells waitForTime it was released early.
            _t1 = Long.MIN_VALUE;
            _synchronizer.notifyAll();
        }
    }
    
    /**
     * Returns true only if it actually waited and then resumed; it returns false at once on abort.
     */
    private boolean waitIfPaused() {
        synchronized (_synchronizer) {
            if (!_paused) {
                return false;
            }
        
            while (_paused) {
                try {
                    _synchronizer.wait();
                } catch (Throwable t) {
                    // Ignore
                }
                
                if (_aborted) {
                    return false;
                }
            }
        }
        
        return true;
    }

    public void abort() {
        synchronized (_synchronizer) {
            _aborted = true;
            _synchronizer.notifyAll();
        }
    }

    public void reset() {
        synchronized (_synchronizer) {
            _aborted = false;
        }
    }

    /**
     * Wait the specified amount of time.  If the wait has been paused,
     * then discontinue the wait until the timer has been resumed.  Note
     * that the timer restarts from the full delta time after a pause.
     * @return False if the wait was aborted, otherwise true.
     */
    public boolean waitForTime() {
        // Only one interval is tracked. _t1 is shared, so concurrent callers overwrite each
        // other's start time.
        synchronized (_synchronizer) {
            _t1 = SystemClock.relativeTimeMillis();
            long waitTime = _time;
        
            boolean waiting = true;
            while (waiting) {
                if (_paused) {
                    if (waitIfPaused()) {
                        // Restart the timer.
                        _t1 = SystemClock.relativeTimeMillis();
                    }
                }

                if (_aborted) {
                    // The abort flag is cleared here, so each abort() ends only one wait.
                    _aborted = false;
                    return false;
                }

                try {
                    // A wake-up may be spurious or come from a notifyAll, so elapsed time is
                    // rechecked below instead of being assumed.
                    if (waitTime > 0) _synchronizer.wait(waitTime);
                } catch (Throwable t) {
                    // Ignore
                }

                if (_paused) {
                    if (waitIfPaused()) {
                        // Restart the timer.
                        _t1 = SystemClock.relativeTimeMillis();
                    }
                } else {
                    if (_t1 == Long.MIN_VALUE) {
                        // Released by fireNow()
                        break;
                    }
                }
                
                // _time may have changed, so check the real elapsed time.
                // If it reaches _time we have waited enough, otherwise
                // wait for the rest of the period.
                long dt = SystemClock.deltaTimeMillis(_t1);
                if (dt >= _time) {
                    break;
                } else {
                    waitTime = _time-dt;
                }
            }
            
            // Marks the timer as not waiting, so remainingTime returns -1.
            _t1 = Long.MIN_VALUE;
        }

        return true;
    }
}
