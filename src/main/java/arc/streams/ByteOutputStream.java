package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * ByteOutputStream implements an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it.
 * The data can be retrieved using <code>toByteArray()</code>.
 * <p>
 * <P>
 * Closing a <tt>ByteOutputStream</tt> has no effect. The methods in
 * this class can be called after the stream has been closed without
 * generating an <tt>IOException</tt>.
 *
 */

public class ByteOutputStream extends OutputStream {
    /**
     * Sets the default and minimum chunk sizes in bytes
     */
    public static final int MIN_CHUNK_SIZE = 32;

    /**
     * Creates a new byte array output stream with a buffer capacity
     * of the specified size, in bytes.
     * If the element is set to -1 then the byte source will be allocated to
     * the miniumum chunk size. Therefore the data in the underlying byte source
     * can not be used directly.
     *
     * @param   size   the initial size.
     */
    public ByteOutputStream(int size) {
        // -1 selects the minimum chunk size.
        if (size == -1) {
            _data = new byte[MIN_CHUNK_SIZE];
        } else {
            _data = new byte[size];
        }
        _idx = 0;
    }

    /**
     * Reset the count to the given size.
     */
    public void reset(int size) {
        // Keeps the existing array when it is big enough, and the old contents stay until
        // overwritten.
        _idx = 0;
        if (_data.length < size) {
            _data = new byte[size];
        }
    }

    /**
     * Returns the backing array itself; only the first size() bytes are valid.
     */
    public byte[] data() {
        return _data;
    }

    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     */
    public byte[] toByteArray() {
        byte[] data = new byte[size()];
        System.arraycopy(_data, 0, data, 0, size());
        return data;
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return  the number of valid bytes in this output stream.
     */
    public int size() {
        return _idx;
    }

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param   b   the byte to be written.
     */
    public void write(int b) throws IOException {
        if (_idx == _data.length) {
            reallocate(MIN_CHUNK_SIZE);
        }
        _data[_idx++] = (byte) b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    public void write(byte b[], int off, int len) throws IOException {
        // Grows by the shortfall but at least MIN_CHUNK_SIZE, and also when a write would exactly
        // fill the array. Example: 30 of 32 bytes used plus a 10-byte write is 8 short, so the
        // array grows by 32 to 64.
        if ((_idx + len) >= _data.length) {
            int rsize = (_idx + len) - _data.length;
            if (rsize < MIN_CHUNK_SIZE) {
                rsize = MIN_CHUNK_SIZE;
            }
            reallocate(rsize);
        }
        System.arraycopy(b, off, _data, _idx, len);
        _idx += len;
    }

    /**
     * Copies the whole old array, not just the valid bytes.
     */
    private void reallocate(int size) {
        byte[] data = new byte[_data.length + size];
        System.arraycopy(_data, 0, data, 0, _data.length);
        _data = data;
    }

    private byte[] _data;
    private int  _idx;
}
