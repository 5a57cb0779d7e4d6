/*
 * A chunk of object data tagged with its offset and length. Each subclass reports whether the byte
 * buffer must be released after use.
 */
package arc.mf.client.transmit;

public abstract class TransmitDataPacket {
    
    private long _offset;
    private byte[] _data;
    private int _length;
    
    public TransmitDataPacket(long offset, byte[] data, int length) {
        
        _offset = offset;
        _data = data;
        _length = length;
    }
    
    public long offset() {
        return _offset;
    }
    
    public byte[] data() {
        return _data;
    }
    
    public int length() {
        return _length;
    }
    
    public abstract boolean bufferNeedsToBeDeallocated();
    
}
