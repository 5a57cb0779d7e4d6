package arc.io.instrumentation;

import arc.io.IoInstrumentation;
import arc.io.MaxIoOperationTime;

/**
 * Plain counters with no locking, for use by one thread only; concurrent callers can lose updates.
 */
public class SingleThreadedIoInstrumentation 
    implements IoInstrumentation
{
    /*
     * Read
     */
    private long _nbReads;
    private long _amountRead;
    private long _timeToRead;
    
    /*
     * Write
     */
    private long _nbWrites;
    private long _amountWritten;
    private long _timeToWrite;
    
    /*
     * Flush
     */
    private long _nbFlush;
    private long _timeToFlush;
    
    /*
     * Truncate
     */
    private long _nbTruncate;
    private long _timeToTruncate;
    
    /**
       Reset the statistics.
     */
    public void reset()
    {
        _nbReads = 0;
        _amountRead = 0;
        _timeToRead = 0;
        _nbWrites = 0;
        _amountWritten = 0;
        _timeToWrite = 0;
        _nbFlush   = 0;
        _timeToFlush = 0;        
        _nbTruncate = 0;
        _timeToTruncate = 0;
    }

    /*
     * Read instrumentation
     */

    /**
       Number of read operations currently active.
     */
    public long activeReads()
    {
        // -1 means active operations are not tracked here, since beginRead does nothing.
        return -1;
    }
    /**
       Number of read operations completed.
     */
    public long numberOfReads()
    {
        return _nbReads;
    }
    /**
       Total number of bytes read.
     */
    public long amountRead()
    {
        return _amountRead;
    }
    /**
       Total amount of time spent reading, in nanoseconds.
     */
    public long timeInReadInNanoSecs()
    {
        return _timeToRead;
    }
    /**
       Total amount of time spent reading, in seconds.
     */
    public double timeInReadInSecs()
    {
        return _timeToRead/(1000.0*1000000.0);
    }
    /**
       Maximum time for a read operation.
     */
    public MaxIoOperationTime maxReadTime()
    {
        // Maxima are not tracked here, so this is always null.
        return null;
    }
    
    /**
       Signal the beginning of a read operation.
     */
    public void beginRead()
    {
    }
    
    
    /**
       Signal the end of a read operation.
       
       @param amount the amount of data read
       @param dt the time spent in read, in nanoseconds.
     */
    public void endRead(long amount, long dt)
    {
        _nbReads++;
        _amountRead += amount;
        _timeToRead += dt;
    }

    /*
     * Write instrumentation
     */

    /**
       Number of write operations currently active.
     */
    public long activeWrites()
    {
        // -1: active writes are not tracked.
        return -1;
    }
    /**
       Number of write operations completed.
     */
    public long numberOfWrites()
    {
        return _nbWrites;
    }
    /**
       Total number of bytes written.
     */
    public long amountWritten()
    {
        return _amountWritten;
    }
    /**
       Total amount of time spent writing, in nanoseconds.
     */
    public long timeInWriteInNanoSecs()
    {
        return _timeToWrite;
    }
    /**
       Total amount of time spent writing, in seconds.
     */
    public double timeInWriteInSecs()
    {
        return _timeToWrite/(1000.0*1000000.0);
    }
    /**
       Maximum time for a write operation.
     */
    public MaxIoOperationTime maxWriteTime()
    {
        return null;
    }

    /**
       Signal the beginning of a write operation.
     */
    public void beginWrite()
    {
    }
    
    /**
       Signal the end of a write operation.
       
       @param amount the amount of data written
       @param dt the time spent in write, in nanoseconds.
     */
    public void endWrite(long amount, long dt)
    {
        _nbWrites++;
        _amountWritten += amount;
        _timeToWrite += dt;
    }

    /*
     * Sync instrumentation
     */

    /**
       Number of force to storage operations active.
     */
    public long activeForceToStorage()
    {
        // -1: active syncs are not tracked.
        return -1;   
    }
    /**
       Number of force to storage operations.
    */
    public long numberOfForceToStorage()
    {
        return _nbFlush;
    }
    /**
       Time to force to storage in nanoseconds.
     */
    public long timeToForceInNanoSecs()
    {
        return _timeToFlush;
    }
    /**
       Time to force to storage in seconds.
     */
    public double timeToForceInSecs()
    {
        return _timeToFlush/(1000.0*1000000.0);
    }
    /**
       Maximum time for a force to storage operations to complete.
    */
    public MaxIoOperationTime maxForceToStorageTime()
    {
        return null;
    }

    /**
       Signal the beginning of a force to storage operation.
     */
    public void beginForceToStorage()
    {
    }
    
    /**
       Signal the end of a force to storage operation.
       
       @param dt the time spent syncing, in nanoseconds.
     */
    public void endForceToStorage(long dt)
    {
        _nbFlush++;
        _timeToFlush += dt;
    }
    
    /*
     * Truncate instrumentation
     */
    /**
       Number of times the buffers were truncated.
    */
    public long numberOfTruncates()
    {
        return _nbTruncate;
    }
    /**
       Time spent truncating buffers in nanoseconds
     */
    public long timeToTruncateInNanoSecs()
    {
        return _timeToTruncate;
    }
    /**
       Time spent truncating buffers in seconds.
     */
    public double timeToTruncateInSecs()
    {
        return _timeToTruncate/(1000.0*1000000.0);
    }
    
    /**
       Signal beginning of truncate operation.
     */
    public void beginTruncate()
    {
    }

    /**
       Signal end of truncate operation
       
       @param time the time spent truncating in nanoseconds.
     */
    public void endTruncate(long time)
    {
        _nbTruncate++;
        _timeToTruncate += time;
    }
}
