/*
 * Hands out AsyncIO objects that share one buffer pool and one request queue, so they all compete
 * for the same worker threads. get reuses a returned object or builds a new one.
 */
package arc.io;

import arc.utils.BufferPool;

import java.util.LinkedList;

public class AsyncIoPool {

    private String _name;
    private BufferPool _bp;
    private LinkedList<AsyncIO> _io = new LinkedList<AsyncIO>();
    private AsyncIoRequestQueue _rq;

    public AsyncIoPool(String name, BufferPool bp, int maxSize) {
        _name = name;
        _bp = bp;
        _rq = new AsyncIoRequestQueue(name, maxSize);
    }

    public String name() {
        return _name;
    }

    public int requestQueueSize() {
        return _rq.requestQueueSize();
    }

    public int numberOfThreads() {
        return _rq.numberOfThreads();
    }

    public synchronized AsyncIO get() {
        if (_io.isEmpty()) {
            return new AsyncIO(this, _bp, _rq);
        }
        return _io.removeFirst();
    }

    /**
     * Reached from AsyncIO.release after its requests finish; reset clears the error and total
     * before reuse.
     */
    protected synchronized void put(AsyncIO io) {
        io.reset();
        _io.add(io);
    }

    public synchronized void setMaxPoolSize(int size) {
        _rq.setMaxPoolSize(size);
    }
}
