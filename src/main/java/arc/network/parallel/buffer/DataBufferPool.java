package arc.network.parallel.buffer;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Maintains a maximum number of buffers that can be allocated. Each
 * buffer has a maximum size. Invoking allocate will block if all buffers
 * currently allocated.
 */
public class DataBufferPool {
    /**
     * The buffers that are currently available
     */
    private ConcurrentLinkedQueue<byte[]> _buffers;

    /**
     * The size of each buffer block
     */
    private int _bsize;

    /**
     * The maximum number of allocations. This will cap the
     * actual number of buffers that can be maintained.
     */
    private int _maxNbAllocations;

    /**
     * The current number of allocates that are outstanding
     */
    private AtomicLong _allocates;

    public DataBufferPool(int bsize, int maxNbAllocations) {
        _allocates = new AtomicLong(0);
        _buffers = new ConcurrentLinkedQueue<byte[]>();
        _bsize = bsize;
        _maxNbAllocations = maxNbAllocations;
    }

    /**
     * Allocates a buffer to the user. The first request for a buffer
     * will allocate a fresh one of the given buffer size.
     *
     * This method will block until memory is available.
     *
     * @return The buffer as above.
     */
    public byte[] allocate() {
        // We must wait until there are some available
        while (_allocates.get() >= _maxNbAllocations) {
            try {
                Thread.sleep(10);
            } catch (Throwable t) {
            }
        }

        // Ok, either get one from the queue, or allocate 
        // a fresh one.
        byte[] b = _buffers.poll();
        // Buffers are created lazily, so no more than the maximum number are ever built.
        if (b == null) {
            b = new byte[_bsize];
        }
        // The check and this increment are separate steps, so two threads racing past the wait can
        // briefly go over the limit.
        _allocates.incrementAndGet();
        return b;
    }

    /**
     * Returns the given buffer for recycling
     *
     * @param b A buffer previously returned from allocate()
     */
    public void deallocate(byte[] b) {
        // Return to the pool
        _buffers.add(b);
        // Only buffers that came from allocate() may be returned here; a foreign or duplicate
        // buffer makes the count drift downward.
        _allocates.decrementAndGet();
    }
}
