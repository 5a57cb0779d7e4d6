package arc.streams;

import java.io.IOException;

/**
 * This input stream provides blocked IO. The preferred IO size will be the smallest size data is copied
 * from the backing store.
 * For example, if 4k is set and a 3k read request is made then a 4k read will be performed into a cached
 * array.
 */
public abstract class BlockIoInputStream extends LongInputStream {

    /**
     * maxIoSize caps every single readBlock call and also caps preferredIoSize when the cache is
     * sized.
     */
    public BlockIoInputStream(int preferredIoSize, long maxIoSize) {
        _preferredIoSize = preferredIoSize;
        _maxIoSize = maxIoSize;
    }

    public long length() {
        return _length;
    }

    protected void setLength(long length) {
        _length = length;
    }
    protected void setPreferredIoSize(int size) {
        _preferredIoSize = size;
    }
    protected void setMaxIoSize(int size) {
        _maxIoSize = size;
    }
    public long remaining() {
        return _length - position();
    }
    public boolean canDuplicate() {
        return false;
    }
    public boolean canSeek() {
        return true;
    }
    /**
     * Positions past the end are clamped to the length. A seek inside the cached block only moves
     * the cache index; anywhere else the cache is marked consumed, so the next read refills from
     * the new offset.
     */
    public long seek(long pos) throws IOException {
        // make sure the position is what they say
        if (pos > _length) {
            pos = _length;
        }
        if (_buffer == null) {
            _offset = pos;
        } else if (pos == this.position()) {
            // we dont need to do anything
        } else if ((_bidx != _bufferLength) && (pos >= _offset) && (pos < (_offset + _bufferLength))) {
            // we can simply change to the new position
            _bidx = (int) (pos - _offset);
        } else {
            // we can simply drop it
            _offset = pos;
            if (_buffer != null) {
                _bidx = _bufferLength;
            }
        }
        return pos;
    }
    /**
     * _offset is the stream offset of the cache start while the cache has unread bytes, and the
     * current position once the cache is drained.
     */
    public long position() {
        if ((_buffer != null) && (_bidx != _bufferLength)) {
            return _offset + _bidx;
        } else {
            return _offset;
        }
    }
    public int read() throws IOException {
        int r = read(_oneByte);
        if (r < 0) {
            return -1;
        } else {
            byte b = _oneByte[0];
            // Maps the signed byte to 0..255 so it cannot be confused with -1 at end of stream.
            if (b < 0) {
                return b + 256;
            } else {
                return b;
            }
        }
    }
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }
    public int read(byte b[], int off, int len) throws IOException {
        // check if we are already buffered
        if ((_buffer != null) && (_bidx < _bufferLength)) {
            int r = readFromCache(b, off, len);
            return r;
        }
        if (_offset >= _length) {
            return -1;
        }
        // decide how much to read
        int optimimumReadSize = _preferredIoSize;
        if (_preferredIoSize > _maxIoSize) {
            optimimumReadSize = (int) _maxIoSize;
        }
        // Check if we can read the data directly into the buffer
        if ((off == 0) && (len >= optimimumReadSize)) {
            int chunk = len;
            if (chunk > _maxIoSize) {
                chunk = (int) _maxIoSize;
            }
            int r = readBlock(_offset, b, chunk);
            if (r == -1) {
                return -1;
            }
            _offset += r;
            return r;
        }
        if (_buffer == null) {
            _buffer = new byte[optimimumReadSize];
        }
        int r = readBlock(_offset, _buffer, optimimumReadSize);
        if (r == -1) {
            return -1;
        }
        _bidx = 0;
        _bufferLength = r;

        r = readFromCache(b, off, len);
        return r;
    }
    /**
     * Copies at most len bytes. Once the cache is drained, _offset moves to the end of the block
     * so position() stays correct.
     */
    private int readFromCache(byte b[], int off, int len) {
        int r = _bufferLength - _bidx;
        if (r > len) {
            r = len;
        }
        System.arraycopy(_buffer, _bidx, b, off, r);
        _bidx += r;
        // check if we need to update the offset
        if (_bidx == _bufferLength) {
            _offset += _bufferLength;
        }
        return r;
    }

    abstract protected int readBlock(long offset, byte[] b, int len) throws IOException;

    private long _offset;
    private int _preferredIoSize;
    private long _maxIoSize;
    private long _length;
    private byte[] _oneByte = new byte[1];
    // cached data
    private byte[] _buffer = null;
    private int _bufferLength = 0;
    private int _bidx = 0;
}
