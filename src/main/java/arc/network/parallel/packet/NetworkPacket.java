/*
 * Carries one slice of a stream's payload (stream id, byte offset, priority, valid byte count and
 * a buffer borrowed from a DataBufferPool), plus the wire constants for packet types, control
 * types and header sizes. Two packets are equal when stream id and offset match, so collections
 * find a packet by position alone. The buffer goes back to the pool through discard, unless
 * releaseData has taken it first, in which case the caller owns it.
 */
package arc.network.parallel.packet;

import arc.network.parallel.buffer.DataBufferPool;

public class NetworkPacket {
    /**
     * Header sizes without and with the leading type byte: a control header is a control-type byte
     * plus an int payload length (5), a data header is two longs and two ints (24), and an ack is
     * two longs and an int (20).
     */
    public static final int SEND_CONTROL_HEADER_SIZE = 5;
    public static final int SEND_TYPE_CONTROL_HEADER_SIZE = 6;
    public static final int SEND_DATA_HEADER_SIZE = 24;
    public static final int SEND_TYPE_DATA_HEADER_SIZE = 25;
    public static final int DATA_ACK_HEADER_SIZE = 20;
    public static final int DATA_ACK_TYPE_HEADER_SIZE = 21;
    public static final byte TYPE_CONTROL_PACKET = 1;
    public static final byte TYPE_CONTROL_PACKET_RESPONSE = 2;
    public static final byte TYPE_DATA_PACKET = 3;
    public static final byte TYPE_DATA_PACKET_ACK = 4;
    public static final byte CONTROL_TYPE_OPEN = 1;
    public static final byte CONTROL_TYPE_CLOSE = 2;
    public static final byte CONTROL_TYPE_ERROR = 3;
    private long _sid;
    private long _offset;
    /**
     * Count of valid bytes in _data, which may be fewer than the array length when the pool buffer
     * is larger than the chunk.
     */
    private int _size;
    private byte[] _data;
    private int _priority;
    private DataBufferPool _bp;
    
    public NetworkPacket(long sid, long offset, int priority, int size, byte[] data, DataBufferPool bp) {
        _sid = sid;
        _offset = offset;
        _priority = priority;
        _size = size;
        _data = data;
        _bp = bp;
    }
    
    public boolean equals(Object o) {
        if(o instanceof NetworkPacket) {
            return this.equals((NetworkPacket)o);
        }
        return false;
    }
    
    public boolean equals(NetworkPacket o) {
        if(this._sid != o._sid) {
            return false;
        }
        if(this._offset != o._offset) {
            return false;
        }
        return true;
    }
    
    public boolean matchesStreamAndOffset(long streamId,long offset) {
        if(this._sid != streamId) return false;
        if(this._offset != offset) return false;
        return true;
    }
    
    public long streamId() {
        return _sid;
    }
    
    public long offset() {
        return _offset;
    }
    
    public int priority() {
        return _priority;
    }
    
    public int size() {
        return _size;
    }
    
    public byte[] data() {
        return _data;
    }
    
    /**
     * Hands the buffer to the caller and clears the field in the finally block after the return
     * value is taken, so a later discard will not return it to the pool.
     */
    public byte[] releaseData() {
        if(_data == null) return null;
        try {
            return _data;
        }
        finally {
            _data = null;
        }
    }
    
    public DataBufferPool bufferPool() {
        return _bp;
    }
    
    /**
     * Returns the buffer to the pool once; repeated calls, or a call after releaseData, do
     * nothing.
     */
    public void discard() {
        if(_data != null) {
            _bp.deallocate(_data);
            _data = null;
        }
    }
}
