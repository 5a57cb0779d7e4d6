/*
 * Serves an InputStream of known length as sequential packets. Each packet is read into a freshly
 * pooled buffer that it marks for deallocation. Requests are capped at 1048576 bytes.
 */
package arc.mf.client.transmit.source;

import arc.mf.client.transmit.TransmitDataPacket;
import arc.mf.client.transmit.TransmitDataSource;
import arc.mf.client.transmit.util.BufferPool;
import arc.streams.StreamUtil;

import java.io.InputStream;

public class InputStreamDataSource implements TransmitDataSource {

    private InputStream _is;
    private long _offset;
    private long _length;

    public InputStreamDataSource(InputStream is, long length) {

        _is = is;
        _length = length;
    }

    /**
     * Reserves the next range and advances by the requested size, and returns -1 once the end is
     * reached. For example, a length of 2500000 read in slices of 1048576 gives offsets 0, 1048576
     * and 2097152, then -1.
     */
    private synchronized long nextOffset(int size) {
        if (_offset >= _length) {
            return -1;
        }
        long offset = _offset;
        _offset += size;
        return offset;
    }

    @Override
    public synchronized TransmitDataPacket next(int size) throws Throwable {

        if (size > 1048576) {
            size = 1048576;
        }
        long offset = nextOffset(size);
        if (offset == -1) {
            return null;
        } else {
            byte[] data = BufferPool.allocate();
            // Reads only the remainder for the last slice, so length must not exceed what the
            // stream actually holds.
            size = (int) Math.min(size, _length - offset);
            StreamUtil.readFully(_is, data, 0, size);
            // The flag is true because every packet owns a new pooled buffer.
            return new TransmitDataPacket(offset, data, size) {
                @Override
                public boolean bufferNeedsToBeDeallocated() {
                    return true;
                }
            };
        }
    }

    @Override
    public void close() throws Throwable {
        if (_is != null) {
            _is.close();
            _is = null;
        }
    }
}
