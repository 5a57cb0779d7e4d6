/*
 * Splits an input into chunks no larger than the chunk size and submits one copy operation per
 * chunk to the static ChunkWriterQueue. _nb counts operations that have been submitted but have
 * not yet reported. incNb blocks further submission while _nb is at the per-chunker limit.
 * Operations report through completed or failed, which wake waiters when _nb reaches zero. copy
 * then waits for all of them and rethrows the first recorded failure.
 */
package arc.io.chunking;

public class Chunker 
{
    public static final int DEFAULT_BUFFER_SIZE = 1024*1024;
    
    private Object   _oid;     /* object identifier (part of the grouping criterion) */
    private long      _csize;     /* maximum size of a chunk */
    private long      _nb;
    private int      _maxNbThreads;
    private Throwable _error;
    private boolean   _aborted;
    
    public Chunker(Object oid, long chunkSize)
    {
        this(oid, chunkSize,Integer.MAX_VALUE);
    }
    public Chunker(Object oid, long chunkSize, int maxNbThreads)
    {
        _oid = oid;
        _csize = chunkSize;
        _maxNbThreads = maxNbThreads;
    }
    public void abort()
    {
        synchronized (this) {
            _aborted = true;
        }
        ChunkWriterQueue.abortAll(_oid);
    }
    private long chunkSize()
    {
        return _csize;
    }

    private Object objectId()
    {
        return _oid;
    }
    private synchronized boolean aborted()
    {
        return _aborted;
    }

    private synchronized void clearAborted()
    {
        _aborted = false;
        _error = null;
    }

    private synchronized boolean incNb()
        throws Throwable
    {
        // Returns false on abort so copy stops submitting, and rethrows the first recorded failure
        // instead of waiting on.
        while (_nb >= _maxNbThreads) {
            try {
                wait();
            } catch (Throwable t) {
            }
            if (_aborted) {
                return false;
            }
            if (_error != null) {
                throw _error;
            }
        }
        _nb++;
        return true;
    }
    protected synchronized void completed(ChunkCopyOperation op)
    {
        _nb--;
        if (_nb == 0) {
            notifyAll();
        }
    }
    
    protected synchronized void failed(ChunkCopyOperation op, Throwable t)
    {
        // Only the first failure is kept; waitToComplete or incNb rethrows it.
        if (_error == null) {
            _error = t;
        }
        _nb--;
        if (_nb == 0) {
            notifyAll();
        }
    }
    
    private synchronized void waitToComplete()
        throws Throwable
    {
        if (_error != null) {
            throw _error;
        }
        while (_nb > 0) {
            try {
                wait();
            } catch (Throwable t) {
            }
            if (_error != null) {
                throw _error;
            }
        }
    }
    
    public long copy(ChunkingInput in, ChunkingOutput out)
        throws Throwable
    {
        return copy(in, out, DEFAULT_BUFFER_SIZE);
    }
    /**
     * Returns the number of chunks submitted. A 25-byte input with chunk size 10 gives chunks 0, 1
     * and 2 at offsets 0, 10 and 20, with sizes 10, 10 and 5, and returns 3. An empty input
     * returns 0. On abort it returns early without waiting.
     */
    public long copy(ChunkingInput in, ChunkingOutput out, int bufsize)
        throws Throwable
    {
        // Clearing the flag and the error lets a chunker be reused after an abort or failure.
        clearAborted();
        long total = in.length();
        long remain = total;
        long off = 0;
        long id = 0;
        while (remain > 0) {
            long size = remain;
            if (size > _csize) {
                size = _csize;
            }
            if (aborted()) {
                return id;
            }
            // A failed chunk also aborts every queued operation with the same object identifier,
            // including those of other chunkers that share it.
            ChunkCopyOperation cop = new ChunkCopyOperation(this,_oid,id,in,off,size,out,bufsize) {
                    protected void failed(Throwable t)
                    {
                        super.failed(t);
                        ChunkWriterQueue.abortAll(_oid);
                    }
                };
            // The slot is counted before submitting, so a fast completion cannot drive _nb below
            // the operations still in flight.
            if (!incNb()) {
                return id;
            }
            ChunkWriterQueue.submit(cop);
            remain -= size;
            off += size;
            id++;
        }
        waitToComplete();
        return id;
    }
    
}
