package arc.io.instrumentation;

import arc.io.IoInstrumentation;
import arc.io.MaxIoOperationTime;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters safe for concurrent threads; totals are atomic while each maximum is updated under the
 * object lock.
 */
public class MultiThreadedIoInstrumentation 
    implements IoInstrumentation
{
    /*
     * Read
     */
    private AtomicLong _activeRead         = new AtomicLong();
    private AtomicLong _totalReads         = new AtomicLong();
    private AtomicLong _totalAmountRead    = new AtomicLong();
    private AtomicLong _totalTimeReading   = new AtomicLong();
    private volatile long _maxReadTime     = 0;
    private volatile long _maxReadAmount   = 0;
    /**
     * Long.MIN_VALUE means no read has been timed since the last reset, so maxReadTime() returns
     * null.
     */
    private volatile long _timeOfMaxReadTime = Long.MIN_VALUE;

    /*
     * Write
     */
    private AtomicLong _activeWrite       = new AtomicLong();
    private AtomicLong _totalWrites       = new AtomicLong();
    private AtomicLong _totalAmountWritten = new AtomicLong();
    private AtomicLong _totalTimeWriting  = new AtomicLong();
    private volatile long _maxWriteTime     = 0;
    private volatile long _maxWriteAmount   = 0;
    private volatile long _timeOfMaxWriteTime = Long.MIN_VALUE;

    /*
     * Sync
     */
    private AtomicLong _activeSync               = new AtomicLong();
    private AtomicLong _totalSyncs               = new AtomicLong();
    private AtomicLong _totalTimeSyncing         = new AtomicLong();
    private volatile long _maxSyncTime           = 0;
    private volatile long _timeOfMaxSyncTime     = Long.MIN_VALUE;
    
    /*
     * Truncate
     */
    private AtomicLong _activeTruncate           = new AtomicLong();
    private AtomicLong _totalTruncate            = new AtomicLong();
    private AtomicLong _totalTimeTruncating      = new AtomicLong();
    private volatile long _maxTruncateTime       = 0;
    private volatile long _timeOfMaxTruncateTime = Long.MIN_VALUE;
    
    /**
       Reset the statistics.
     */
    public void reset()
    {
        _activeRead.set(0);
        _totalReads.set(0);
        _totalAmountRead.set(0);
        _totalTimeReading.set(0);
        _maxReadTime = 0;
        _maxReadAmount = 0;
        _timeOfMaxReadTime = Long.MIN_VALUE;

        _activeWrite.set(0);
        _totalWrites.set(0);
        _totalAmountWritten.set(0);
        _totalTimeWriting.set(0);
        _maxWriteTime = 0;
        _maxWriteAmount = 0;
        _timeOfMaxWriteTime = Long.MIN_VALUE;

        _activeSync.set(0);
        _totalSyncs.set(0);
        _totalTimeSyncing.set(0);
        _maxSyncTime = 0;
        _timeOfMaxSyncTime = Long.MIN_VALUE;
        
        _activeTruncate.set(0);
        _totalTruncate.set(0);
        _totalTimeTruncating.set(0);
        _maxTruncateTime = 0;
        _timeOfMaxTruncateTime = Long.MIN_VALUE;
    }

    /*
     * Read instrumentation
     */

    /**
       Number of read operations currently active.
     */
    public long activeReads()
    {
        return _activeRead.get();
    }
    /**
       Number of read operations completed.
     */
    public long numberOfReads()
    {
        return _totalReads.get();
    }
    /**
       Total number of bytes read.
     */
    public long amountRead()
    {
        return _totalAmountRead.get();
    }
    /**
       Total amount of time spent reading.
     */
    public long timeInReadInNanoSecs()
    {
        return _totalTimeReading.get();
    }
    /**
       Total amount of time spent reading, in seconds.
     */
    public double timeInReadInSecs()
    {
        // Converts nanoseconds to seconds, e.g. 2500000000 ns gives 2.5 s.
        return _totalTimeReading.get()/(1000.0*1000000.0);
    }
    /**
       Maximum time for a read operation.
     */
    public synchronized MaxIoOperationTime maxReadTime()
    {
        // Synchronized with setMaxReadTime so the amount, time and timestamp returned all belong
        // to the same operation.
        if (_timeOfMaxReadTime == Long.MIN_VALUE) {
            return null;
        } 
        return new MaxIoOperationTime(_maxReadAmount,_maxReadTime,_timeOfMaxReadTime);
    }
    
    /**
       Signal the beginning of a read operation.
     */
    public void beginRead()
    {
        _activeRead.incrementAndGet();
    }

    private synchronized void setMaxReadTime(long amount, long dt)
    {
        // make sure the max stays consistent...
        if (dt > _maxReadTime) {
            _maxReadTime = dt;
            _maxReadAmount = amount;
            _timeOfMaxReadTime = System.currentTimeMillis();
        }
    }

    /**
       Signal the end of a read operation.
       
       @param amount the amount of data read
       @param dt the time spent in read, in nanoseconds.
     */
    public void endRead(long amount, long dt)
    {
        _activeRead.decrementAndGet();
        _totalReads.incrementAndGet();
        _totalAmountRead.addAndGet(amount);
        _totalTimeReading.addAndGet(dt);
        // Unlocked pre-check keeps the common case free of locking; the volatile read may be
        // stale, which the locked recheck handles.
        if (dt > _maxReadTime) {
            setMaxReadTime(amount,dt);
        }
    }
    
    /*
     * Write instrumentation
     */

    /**
       Number of write operations currently active.
     */
    public long activeWrites()
    {
        return _activeWrite.get();
    }
    /**
       Number of write operations completed.
     */
    public long numberOfWrites()
    {
        return _totalWrites.get();
    }
    /**
       Total number of bytes written.
     */
    public long amountWritten()
    {
        return _totalAmountWritten.get();
    }
    /**
       Total amount of time spent writing, in nanoseconds.
     */
    public long timeInWriteInNanoSecs()
    {
        return _totalTimeWriting.get();
    }
    /**
       Total amount of time spent writing, in seconds.
     */
    public double timeInWriteInSecs()
    {
        return _totalTimeWriting.get()/(1000.0*1000000.0);
    }
    /**
       Maximum time for a write operation.
     */
    public synchronized MaxIoOperationTime maxWriteTime()
    {
        if (_timeOfMaxWriteTime == Long.MIN_VALUE) {
            return null;
        }
        return new MaxIoOperationTime(_maxWriteAmount,_maxWriteTime,_timeOfMaxWriteTime);
    }

    /**
       Signal the beginning of a write operation.
     */
    public void beginWrite()
    {
        _activeWrite.incrementAndGet();
    }
    
    private synchronized void setMaxWriteTime(long amount, long dt)
    {
        // make sure the max stays consistent...
        if (dt > _maxWriteTime) {
            _maxWriteTime = dt;
            _maxWriteAmount = amount;
            _timeOfMaxWriteTime = System.currentTimeMillis();
        }
    }

    /**
       Signal the end of a write operation.
       
       @param amount the amount of data written
       @param dt the time spent in write, in nanoseconds.
     */
    public void endWrite(long amount, long dt)
    {
        _activeWrite.decrementAndGet();
        _totalWrites.incrementAndGet();
        _totalAmountWritten.addAndGet(amount);
        _totalTimeWriting.addAndGet(dt);
        // Same two-step check as for reads: unlocked filter here, locked recheck in
        // setMaxWriteTime.
        if (dt > _maxWriteTime) {
            setMaxWriteTime(amount,dt);
        }
    }

    /*
     * Sync instrumentation
     */

    /**
       Number of force to storage operations active.
     */
    public long activeForceToStorage()
    {
        return _activeSync.get();
    }
    /**
       Number of force to storage operations.
    */
    public long numberOfForceToStorage()
    {
        return _totalSyncs.get();
    }
    /**
       Time to force to storage in nanoseconds.
     */
    public long timeToForceInNanoSecs()
    {
        return _totalTimeSyncing.get();
    }
    /**
       Time to force to storage in seconds.
     */
    public double timeToForceInSecs()
    {
        return _totalTimeSyncing.get()/(1000.0*1000000.0);
    }
    /**
       Maximum time for a force to storage operations to complete.
    */
    public synchronized MaxIoOperationTime maxForceToStorageTime()
    {
        if (_timeOfMaxSyncTime == Long.MIN_VALUE) {
            return null;
        }
        // A sync carries no byte count, so the amount is reported as zero.
        return new MaxIoOperationTime(0,_maxSyncTime,_timeOfMaxSyncTime);
    }
    
    /**
       Signal the beginning of a force to storage operation.
     */
    public void beginForceToStorage()
    {
        _activeSync.incrementAndGet();
    }
    
    private synchronized void setMaxSyncTime(long dt)
    {
        // make sure the max stays consistent...
        if (dt > _maxSyncTime) {
            _maxSyncTime = dt;
            _timeOfMaxSyncTime = System.currentTimeMillis();
        }
    }

    /**
       Signal the end of a force to storage operation.
       
       @param dt the time spent syncing, in nanoseconds.
     */
    public void endForceToStorage(long dt)
    {
        _activeSync.decrementAndGet();
        _totalSyncs.incrementAndGet();
        _totalTimeSyncing.addAndGet(dt);
        // Same two-step check as for reads.
        if (dt > _maxSyncTime) {
            setMaxSyncTime(dt);
        }
    }
    /*
     * Truncate instrumentation
     */
    /**
       Number of times the buffers were truncated.
    */
    public long numberOfTruncates()
    {
        return _totalTruncate.get();
    }
    /**
       Time spent truncating buffers in nanoseconds
     */
    public long timeToTruncateInNanoSecs()
    {
        return _totalTimeTruncating.get();
    }
    /**
       Time spent truncating buffers in seconds.
     */
    public double timeToTruncateInSecs()
    {
        return _totalTimeTruncating.get()/(1000.0*1000000.0);
    }
    
    /**
       Signal beginning of truncate operation.
     */
    public void beginTruncate()
    {
        _activeTruncate.incrementAndGet();
    }

    /**
       Signal end of truncate operation
       
       @param time the time spent truncating in nanoseconds.
     */
    public void endTruncate(long time)
    {
        _activeTruncate.decrementAndGet();
        _totalTruncate.incrementAndGet();
        _totalTimeTruncating.addAndGet(time);
    }

}
