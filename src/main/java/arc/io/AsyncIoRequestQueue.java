/*
 * Worker thread pool with a FIFO request list, shared by every AsyncIO of one pool. submit queues
 * a request and may start a new worker thread. Each worker loops taking requests through next,
 * runs them, and reports the result back through the request's completed or failed callbacks.
 * Workers block in next while the list is empty, and submit wakes them.
 */
package arc.io;

import java.util.LinkedList;

public class AsyncIoRequestQueue {

    private String                      _name;
    private int                         _maxSize;
    private int                         _size;
    private LinkedList<AsyncIoRequest>  _requests;
    private boolean                     _aborted;


    public AsyncIoRequestQueue(String name, int maxSize) {
        _name     = name;
        _maxSize  = maxSize;
        _size     = 0;
        _requests = new LinkedList<AsyncIoRequest>();
        _aborted  = false;
    }

    public synchronized void setMaxPoolSize(int size) {
        _maxSize = size;
    }

    public synchronized void submit(AsyncIoRequest request) {
        _requests.add(request);
        // && binds tighter than ||, so a thread starts when none exist, or when more than one
        // request is waiting and fewer than _maxSize threads run. For example, with _size 2,
        // _maxSize 4 and two queued requests, a third thread starts.
        if ((_size ==0) || (_requests.size() > 1) && (_size < _maxSize)) {
            try {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            consume();
                        } finally {
                            threadTerminated();
                        }
                    }
                }, _name);
                t.start();
                // Counts started threads; a thread's count is removed only when its consume loop
                // ends.
                _size += 1;
            } catch (Throwable t) {
                System.out.println("Unable to create Async I/O thread:");
                t.printStackTrace();
            }
        }
        // Wakes idle workers blocked in next.
        notifyAll();
    }

    private synchronized void threadTerminated() {
        _size -= 1;
    }

    public synchronized int requestQueueSize() {
        return _requests.size();
    }

    public synchronized int numberOfThreads() {
        return _size;
    }

    private synchronized AsyncIoRequest next() {
        while (_requests.isEmpty()) {
            try {
                wait();
            } catch (Throwable ignore) {}
            if (_aborted) {
                return null;
            }
        }
        return _requests.removeFirst();
    }

    public synchronized boolean aborted() {
        return _aborted;
    }

    private void consume() {
        while (!aborted()) {
            AsyncIoRequest r = next();
            if (r == null) {
                return;
            }
            try {
                int rc = r.execute();
                // A non-positive result, including that of a zero-length request, is reported as a
                // failure with a null error.
                if (rc > 0) {
                    r.completed(rc);
                } else {
                    System.out.println(Thread.currentThread().getId() + ": FAILED: RC=" + rc);
                    r.failed(null);
                }
            } catch (Throwable t) {
                System.out.println(Thread.currentThread().getId() + ": FAILED:");
                t.printStackTrace();
                r.failed(t);
            }
        }
    }
}
