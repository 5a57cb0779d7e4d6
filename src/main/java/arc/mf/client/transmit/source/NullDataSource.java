/*
 * Produces packets covering a given length, all pointing at one pooled buffer whose contents are
 * never written here. The buffer is taken at construction and returned to the pool by close.
 */
package arc.mf.client.transmit.source;

import arc.mf.client.transmit.TransmitDataPacket;
import arc.mf.client.transmit.TransmitDataSource;
import arc.mf.client.transmit.util.BufferPool;

public class NullDataSource implements TransmitDataSource {

    /**
     * Shared instance of length 0: its next always returns null. It holds a pooled buffer from
     * class initialisation.
     */
    public static final NullDataSource ZERO = new NullDataSource(0);

    private long _offset;
    private long _length;

    private byte[] _data;

    public NullDataSource(long length) {
        _length = length;
        _data = BufferPool.allocate();
    }

    private synchronized long nextOffset(int size) {
        if (_offset >= _length) {
            return -1;
        }
        long offset = _offset;
        _offset += size;
        return offset;
    }

    @Override
    public TransmitDataPacket next(int size) throws Throwable {
        if (size > 1048576) {
            size = 1048576;
        }
        long offset = nextOffset(size);
        if (offset == -1) {
            return null;
        } else {
            // The last slice is shortened. For a length of 1500000 read in slices of 1048576, the
            // second packet has offset 1048576 and size 451424.
            size = (int) Math.min(size, _length - offset);
            return new TransmitDataPacket(offset, _data, size) {
                @Override
                public boolean bufferNeedsToBeDeallocated() {
                    // False because the same buffer backs every packet and close releases it.
                    return false;
                }
            };
        }
    }

    @Override
    public void close() throws Throwable {
        if (_data != null) {
            BufferPool.deallocate(_data);
            _data = null;
        }
    }
}
