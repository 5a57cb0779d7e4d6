/*
 * Runs one caller's data transfers in submission order on a shared request queue. Each execute
 * call appends a request, and only the head request is handed to the queue at a time. A worker
 * thread then calls completed or failed. Completion adds to the running total and submits the next
 * request. The first failure is stored, drops all pending requests and turns later execute calls
 * into no-ops. Callers block in waitToComplete or total, and release waits and then hands the
 * object back to its pool.
 */
package arc.io;

import arc.utils.BufferPool;

import java.io.IOException;
import java.util.LinkedList;

public class AsyncIO {

    public interface Consumer {
        public int consume(long offset, byte[] bytes, int length) throws Throwable;
    }

    public interface Producer {
        public int produce(long offset, byte[] bytes, int length) throws Throwable;
    }

    private AsyncIoPool _ap;
    private BufferPool  _bp;
    private Throwable   _error;
    private LinkedList<AsyncIoRequest> _requests;
    private long        _total;
    private boolean     _consuming;
    private AsyncIoRequestQueue _rq;

    public AsyncIO(AsyncIoPool ap, BufferPool bp, AsyncIoRequestQueue rq) {
        _ap        = ap;
        _bp        = bp;
        _error     = null;
        _requests  = new LinkedList<AsyncIoRequest>();
        _consuming = false;
        _rq        = rq;
    }

    public synchronized void abort() {
        // Blocks while a request is with a worker, because reset must not clear the total while a
        // completion callback could still add to it.
        while (_consuming) {
            try {
                wait();
            } catch (Throwable t) {
                // Ignored
            }
        }
        reset();
    }

    protected void reset() {
        _error = null;
        _total = 0;
    }

    public synchronized void execute(Consumer c, long offset, int length) {
        if (_error != null) {
            return;
        }
        // Consumer-only request: with no producer and no buffer pool, the consumer receives a null
        // array and the whole length in one call.
        AsyncIoRequest ar = new AsyncIoRequest(null, c, offset, length, null) {
            protected void completed(int size) {
                _total += size;
                AsyncIO.this.completed(this);
            }
            protected void failed(Throwable t) {
                AsyncIO.this.failed(t);
            }
        };
        _requests.add(ar);
        consume();
    }

    public synchronized void execute(Producer p, Consumer c, long offset, int length) {
        if (_error != null) {
            return;
        }
        AsyncIoRequest ar = new AsyncIoRequest(p, c, offset, length, _bp) {
            protected void completed(int size) {
                _total += size;
                AsyncIO.this.completed(this);
            }
            protected void failed(Throwable t) {
                AsyncIO.this.failed(t);
            }
        };
        _requests.add(ar);
        consume();
    }

    public synchronized void waitToComplete() throws Throwable {
        while (_requests.size() > 0) {
            try {
                wait();
            } catch (Throwable t) {
                // ignore
            }
        }
        if (_error != null) {
            throw _error;
        }
    }

    public long total() throws Throwable {
        waitToComplete();
        return _total;
    }

    private synchronized void consume() {
        if (_consuming) {
            return;
        }
        if (_requests.isEmpty()) {
            return;
        }
        // The head stays in _requests until completed removes it, so waitToComplete keeps waiting
        // while it runs.
        AsyncIoRequest ar = _requests.peekFirst();
        _consuming = true;
        _rq.submit(ar);
    }

    private synchronized void completed(AsyncIoRequest ar) {
        _consuming = false;
        _requests.remove(ar);
        // Wakes waitToComplete only when nothing is left; otherwise the next request goes straight
        // to the queue.
        if (_requests.size() == 0) {
            notifyAll();
        } else {
            consume();
        }
    }

    private synchronized void failed(Throwable error) {
        _consuming = false;
        // Only the first failure is kept, and a null error becomes a generic IOException.
        if (_error == null) {
            if (error == null) {
                _error = new IOException("Failed to produce/consume data");
            } else {
                _error = error;
            }
        }
        // Emptying the list lets waitToComplete return and throw the stored error.
        _requests.clear();
        notifyAll();
    }

    public void release() throws Throwable {
        waitToComplete();
        _ap.put(this);
    }
}
