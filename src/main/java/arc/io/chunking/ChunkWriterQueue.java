package arc.io.chunking;

import arc.utils.ObjectUtil;

import java.util.LinkedList;

/**
 * Process-wide bounded queue of copy operations, drained by a pool of worker threads that grows on
 * demand up to the thread limit.
 */
public class ChunkWriterQueue 
{
    /**
       Statistics on queue performance.
     */
    public static class Statistics {
        /**
           Maximum number of threads currently active in the ChunkWriterQueue.
           Additional writes are queued.
         */
        public int maximumThreads;
        /**
           Current number of threads in the ChunkWriteQueue.  
         */
        public int currentThreads;
        /**
           Current size of the I/O queue.
         */
        public int currentQueueSize;

        /**
           Maximum size of the I/O queue.
         */
        public int maximumQueueSize;
        /**
           Number of I/O operation executing (i.e., actively reading or
           writing).
         */
        public int executing;
        /**
           Number of I/O operations that have been successfully written to storage.
         */
        public long completed;
        /**
           Number of threads waiting for a next operation to be submitted to
           the chunk queue.
         */
        public int waitingThreads;
    }
    
    public static final int DEFAULT_MAX_QUEUE_SIZE = 100;
    public static final int DEFAULT_MAX_NUM_THREADS = 4;

    private static LinkedList<ChunkCopyOperation> _ops = new LinkedList<ChunkCopyOperation>();

    private static int _nbThreads = 0;
    private static int _maxNbThreads = DEFAULT_MAX_NUM_THREADS;
    private static int _maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
    private static int _nbWaitingToAdd = 0;
    private static int _nbWaitingInQueue = 0;
    private static int _nbExecuting = 0;
    private static boolean _terminated;
    
    public static synchronized void initialize(int maxQueueSize, int maxNbThreads)
    {
        setMaxQueueSize(maxQueueSize);
        setMaxNumberOfThreads(maxNbThreads);
    }

    /**
       Submit an operation to the queue.
       
       @param copyOp the operation to add to the queue.
     */
    public static synchronized void submit(ChunkCopyOperation copyOp)
        throws Throwable
    {
        // Blocks the submitter while the queue is full; next() wakes it after removing an
        // operation.
        if (_ops.size() >= _maxQueueSize) {
            _nbWaitingToAdd++;
            try {
                while (_ops.size() >= _maxQueueSize) {
                    try {
                        ChunkWriterQueue.class.wait();
                    } catch (Throwable t) {}
                }
            } finally {
                _nbWaitingToAdd--;
            }
        }
        
        _ops.add(copyOp);
        // An idle worker takes the new operation; a thread is started only when none is idle and
        // the pool is below its limit.
        if (_nbWaitingInQueue > 0) {
            // signal waiting threads
            ChunkWriterQueue.class.notifyAll();
        } else {
            if (_nbThreads < _maxNbThreads) {
                _nbThreads++;
                Thread t = new Thread(new ChunkWriterTask(), "Chunk Writer");
                t.start();
            }
        }
        ChunkWriterQueue.class.notifyAll();
    }
    
    /**
     * Only operations still queued are aborted; ones already taken by a worker are not reached
     * here.
     */
    public static synchronized void abortAll(Object objectId)
    {
        for (ChunkCopyOperation op : _ops) {
            if (ObjectUtil.equals(op.objectId(), objectId)) {
                op.abort();
            }
        }
    }   

    /**
       Retrieve the next operation to be executed. 
       
       @return the next buffered operation to be executed or null, if it should
       terminate.
    */
    public static synchronized ChunkCopyOperation next()
    {
        // After terminate() every worker gets null and leaves its run loop, even with operations
        // still queued.
        if (_terminated) {
            return null;
        }
        if (_ops.isEmpty()) {
            _nbWaitingInQueue++;
            // The wait loop ends on a new operation, on terminate(), or when lowering the thread
            // limit leaves more threads than allowed; in the last two cases this idle thread exits.
            waiting: {
                try {
                    do {
                        if (!_ops.isEmpty()) {
                            break waiting;
                        }
                        try {
                            ChunkWriterQueue.class.wait();
                        } catch (Throwable t) {}
                    } while (_nbThreads <= _maxNbThreads && !_terminated);
                    // too many threads: this one exits
                    _nbThreads--;
                    return null;
                } finally {
                    _nbWaitingInQueue--;
                }
            }
        }
        try {
            return _ops.removeFirst();
        } finally {
            // Removing an operation frees a slot, so blocked submitters are woken.
            if (_nbWaitingToAdd > 0) {
                ChunkWriterQueue.class.notifyAll();
            }
        }
    }   

    protected static synchronized void beginExecution()
    {
        _nbExecuting++;
    }

    protected static synchronized void endExecution()
    {
        _nbExecuting--;
    }
    
    public static synchronized int maxNumberOfThreads()
    {
        return _maxNbThreads;
    }

    /**
     * Wakes idle workers so surplus ones can notice the lower limit and exit.
     */
    public static synchronized void setMaxNumberOfThreads(int max)
    {
        _maxNbThreads = max;
        ChunkWriterQueue.class.notifyAll();
    }

    public static synchronized int maxQueueSize()
    {
        return _maxQueueSize;
    }
    public static synchronized void setMaxQueueSize(int max)
    {
        _maxQueueSize = max;
    }

    public static synchronized void terminate()
    {
        _terminated = true;
        ChunkWriterQueue.class.notifyAll();
    }   
    
    /**
     * Never fills the completed count, so it stays zero.
     */
    public static synchronized Statistics statistics()
    {
        Statistics s = new Statistics();
        s.maximumThreads     = maxNumberOfThreads();
        s.currentThreads     = _nbThreads;
        s.waitingThreads     = _nbWaitingInQueue;
        s.maximumQueueSize   = maxQueueSize();
        s.currentQueueSize   = _ops.size();
        s.executing          = _nbExecuting;
        return s;
    }
    
}
