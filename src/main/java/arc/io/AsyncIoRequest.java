/*
 * One unit of transfer. execute repeatedly asks the producer to fill a pooled buffer and passes
 * each produced chunk to the consumer until the full length has moved. The pooled buffer is always
 * discarded afterwards. Subclasses override completed and failed, which the queue's worker calls
 * with the result. They may also override discard, which runs after every execute, even a failed
 * one.
 */
package arc.io;

import arc.utils.BufferPool;

public class AsyncIoRequest {

    private AsyncIO.Producer    _p;
    private AsyncIO.Consumer    _c;
    private long        _offset;
    private int         _length;
    private BufferPool  _bp;


    public AsyncIoRequest(AsyncIO.Producer p, AsyncIO.Consumer c, long offset, int length, BufferPool bp) {
        _p      = p;
        _c      = c;
        _offset = offset;
        _length = length;
        _bp     = bp;
    }

    public int execute() throws Throwable {
        try {
            BufferPool.Buffer b = (_bp==null) ? null : _bp.get(_length);
            try {
                int  remain = _length;
                long offset = _offset;
                while (remain > 0) {
                    // With a producer, the buffer comes from _bp, so a producer request needs a
                    // buffer pool.
                    int pr = (_p == null) ? remain : _p.produce(offset, b.array(), remain);
                    // A zero from produce ends early with the count moved so far. For example,
                    // with length 100, a produce of 40 followed by 0 returns 40. A return of 0
                    // here makes the queue report failure.
                    if (pr == 0) {
                        return _length - remain;
                    }
                    if (pr > 0) {
                        int cr = _c.consume(offset, (b==null) ? null : b.array(), pr);
                        // A consumer that accepts fewer bytes than were produced fails the whole
                        // request.
                        if (cr < pr) {
                            throw new Exception("Short write. Did not consume: " + pr + " byte(s)");
                        }
                    }
                    if (pr == -1) {
                        throw new Exception("Unexpected end of producer data. Produced " + (_length - remain) + ", expected " + _length);
                    }
                    remain -= pr;
                    offset += pr;
                }
                return _length;
            } finally {
                if (b != null) {
                    b.discard();
                }
            }
        } finally {
            discard();
        }
    }

    protected void discard() { }

    protected void completed(int size) { }

    protected void failed(Throwable error) { }
}
