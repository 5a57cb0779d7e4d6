/*
 * A growable byte buffer for binary messages: put methods write values at the current position and
 * grow the backing array through ensure, while get methods read values back from the same
 * position, and both advance it. The working window starts at the data offset and spans the buffer
 * length. The position is an absolute index into the backing array, so dataLength is the position
 * minus the offset. Fixed-width shorts, ints and longs follow the instance byte order unless an
 * order is passed, while strings, compressed numbers and the eight-byte bitmask form use
 * variable-length encodings that describe their own size. A reader must call the get methods in
 * the same order, and with the same encodings, as the writer used the put methods; the static
 * helpers decode these formats straight from a byte array at a given index without touching any
 * buffer state.
 */
package arc.io;

import arc.utils.StringCompressor;

import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Holds no locks, and every get and put changes the shared position field, so concurrent use of
 * one instance would interleave positions.
 */
public class NetworkDataBuffer {

    /**
     * Charset used to turn strings into bytes and back in put(String) and getString.
     */
    static public final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

    /**
     * Byte order codes. Only BIG_ENDIAN selects the big-endian branch in the fixed-width readers
     * and writers; any other value, LITTLE_ENDIAN included, takes the little-endian branch.
     */
    static public final int BIG_ENDIAN = 1;
    static public final int LITTLE_ENDIAN = 2;

    public static final long MAX_BUFFER_SIZE = Integer.MAX_VALUE;

    /**
     * Absolute index in the backing array where this buffer's data begins; clear resets the
     * position to it and copyOfData copies from it.
     */
    private int _pmin;
    /**
     * Absolute index of the next byte to read or write; every get and put advances it by the
     * number of bytes it handles.
     */
    private int _position;
    /**
     * Backing bytes; null when built with size zero, until the first ensure allocates an array.
     */
    private byte[] _array;
    /**
     * Size of the window counted from the data offset; available subtracts the bytes already used
     * (position minus offset) from it.
     */
    private int _length;

    private int _order;

    /**
     * Values from MIN_0 to MAX_0 (0 to 127) fit the one-byte compressed form. Each
     * MAX_n_BYTE_NUMBER is the largest magnitude whose payload fits in n bytes, and the encoders
     * pick the first bound not below the magnitude. MAX_8 equals the largest long.
     */
    public static final long MIN_0_BYTE_NUMBER = 0x00; // 0
    public static final long MAX_0_BYTE_NUMBER = 0x7F; // 127
    public static final long MAX_1_BYTE_NUMBER = 0xFF; // 255
    public static final long MAX_2_BYTE_NUMBER = 0xFFFF; // 65535
    public static final long MAX_3_BYTE_NUMBER = 0xFFFFFF; // 16777215
    public static final long MAX_4_BYTE_NUMBER = 0xFFFFFFFFL; // 4294967295
    public static final long MAX_5_BYTE_NUMBER = 0xFFFFFFFFFFL; // 1099511627775
    public static final long MAX_6_BYTE_NUMBER = 0xFFFFFFFFFFFFL; // 281474976710655
    public static final long MAX_7_BYTE_NUMBER = 0xFFFFFFFFFFFFFFL; // 72057594037927935
    public static final long MAX_8_BYTE_NUMBER = 0x7F_FF_FF_FF_FF_FF_FF_FFL; // 9223372036854775807

    /**
     * creates a NetworkDataBuffer with an underlying byte[] of the given size.
     * 
     * @param size
     */
    public NetworkDataBuffer(int size) {
        // A zero size leaves no array at all and ensure allocates one on the first write, so a
        // read before any write finds no array.
        if (size == 0) {
            _array = null;
        } else {
            _array = new byte[size];
        }
        _length = size;
        _order = BIG_ENDIAN;
    }

    /**
     * creates a new DataBuffer with the given array.
     * 
     * @param array
     */
    public NetworkDataBuffer(byte[] array) {
        // Wraps the caller's array directly without copying, so writes through this buffer change
        // that array; offset and position start at zero.
        _array = array;
        _length = array.length;
        _order = BIG_ENDIAN;
    }

    /**
     * Only the data offset is set to off; the position starts at zero until clear or setPosition
     * moves it.
     */
    public NetworkDataBuffer(byte[] array, int off, int length) {
        _pmin = off;
        _array = array;
        _length = length;
        _order = BIG_ENDIAN;
    }

    /**
     * The copy shares this buffer's array, offset, length and byte order but has its own position,
     * which starts at zero; bytes written through either buffer are seen by both.
     */
    public NetworkDataBuffer duplicate() {
        final NetworkDataBuffer db = new NetworkDataBuffer(_array, _pmin, _length);
        db.setByteOrder(byteOrder());
        return db;
    }

    /**
     * set position to dataoffset.
     */
    public void clear() {
        _position = _pmin;
    }

    /**
     * returns the current position for reading or writing of data.
     * 
     * @return
     */
    public final int position() {
        return _position;
    }

    /**
     * Stores pos as given, as the new absolute position, and returns the old position plus the
     * data offset.
     */
    public int setPosition(int pos) {
        final int cpos = _pmin + _position;
        _position = pos;
        return cpos;
    }

    /**
     * Moves the data start and the position back by delta and grows the length by delta.
     * dataLength is unchanged, while the delta bytes before the old start join the window; delta
     * must not exceed the current offset.
     */
    public void decMinPosition(int delta) {
        _pmin -= delta;
        _position -= delta;
        _length += delta;
    }

    /**
     * returns the size of the internal byte[] buffer.
     * 
     * @return
     */
    public int capacity() {
        // Same value as length(): the window size from the data offset, which can be smaller than
        // the backing array when a sub-range was wrapped.
        return _length;
    }

    /**
     * returns the size of the internal byte[] buffer.
     * 
     * @return
     */
    public final int length() {
        return _length;
    }

    /**
     * Changes only the recorded window size and leaves the array as it is, so the value must not
     * reach past the array's end from the data offset.
     */
    public void setLength(int length) {
        _length = length;
    }

    /**
     * Returns the data start position of data in this buffer.
     */
    public int dataOffset() {
        return _pmin;
    }

    /**
     * Returns the number of data read or write to this buffer. This method
     * describes the data of the buffer not the available capacity. This method
     * returns the position to which the internal position pointer was moved to. So
     * be aware of that if you use methods like {@link #setPosition(int)} that this
     * length will be different from the real data length.
     */
    public int dataLength() {
        return position() - _pmin;
    }

    /**
     * True once anything has been written or read past the data offset.
     */
    public boolean hasData() {
        if (dataLength() == 0)
            return false;
        return true;
    }

    /**
     * Grows the array when fewer than length bytes remain in the window. A request of up to 64
     * bytes adds 64, and a larger one adds exactly the requested count. Example: length 16, offset
     * 0, position 10, ensure(8) sees 6 available, allocates 80 bytes and keeps the 10 used bytes.
     */
    public void ensure(int length) {
        final int available = _length - _position + _pmin;
        if (available < length) {
            int size;
            if (length <= 64) {
                size = length() + 64;
            } else {
                size = length() + length;
            }
            final byte[] newArray = new byte[size];
            if (_array != null) {
                // A null array, from the size-zero constructor, has nothing to copy. Otherwise
                // only the used bytes from the offset up to the position move, to index 0 of the
                // new array.
                System.arraycopy(_array, _pmin, newArray, 0, dataLength());
            }
            _array = newArray;
            // Rebasing: the data now starts at index 0, so the position shifts down by the old
            // offset and position minus offset stays the same.
            _position -= _pmin;
            _pmin = 0;
            _length = size;
        }
    }

    /**
     * Same computation as in ensure; it becomes negative once skipBytes or setPosition moves past
     * the window.
     */
    public int available() {
        return _length - _position + _pmin;
    }

    public int byteOrder() {
        return _order;
    }

    public void setByteOrder(int order) {
        _order = order;
    }

    /**
     * Moves the position without bounds checks or zeroing; a negative count moves it back.
     */
    public void skipBytes(int nb) {
        _position = _position + nb;
    }

    /**
     * The long count is added and the sum narrowed to int, so the low 32 bits of the sum become
     * the position.
     */
    public void skipBytes(long nb) {
        _position = (int)(_position + nb);
    }

    /**
     * Returns the live backing array, not a copy. A later ensure may replace it, and it is null
     * for an empty size-zero buffer.
     */
    public byte[] data() {
        return _array;
    }

    /**
     * Copies the bytes from the data offset up to the position, that is, everything written or
     * read so far.
     */
    public byte[] copyOfData() {
        byte b[] = new byte[dataLength()];
        System.arraycopy(data(), _pmin, b, 0, b.length);
        return b;
    }

    /**
     * min and max are absolute indexes into the backing array, with max exclusive, and the data
     * offset is not added. Example: copyOfRange(4, 10) returns the 6 bytes starting at index 4.
     */
    public byte[] copyOfRange(int min, int max) {
        int length = max - min;
        byte b[] = new byte[length];
        System.arraycopy(data(), min, b, 0, length);
        return b;
    }

    /**
     * Same absolute range as copyOfRange, copied to the start of the caller's array, which must
     * hold max minus min bytes.
     */
    public void copyRange(int min, int max, byte b[]) {
        int length = max - min;
        System.arraycopy(data(), min, b, 0, length);
    }

    /**
     * Replaces the backing array and puts both the offset and the position at off, so the buffer
     * starts empty over the new window.
     */
    public void setArray(byte[] a, int off, int length) {
        _array = a;
        _pmin = off;
        _position = off;
        _length = length;
    }

    /**
     * Reads the byte at the position without advancing.
     */
    public byte peek() {
        return _array[_position];
    }

    public byte getByte() {
        return _array[_position++];
    }

    /**
     * Masks off the sign extension so the result is 0 to 255.
     */
    public int getByteAsInt() {
        return (_array[_position++] & 0xFF);
    }

    public boolean getByteAsBoolean() {
        if (getByte() == 0)
            return false;
        return true;
    }

    /**
     * Reads the three-state encoding written by putBooleanObjectAsByte: 15 gives null, 1 gives
     * true, and every other value gives false.
     */
    public Boolean getByteAsBooleanObject() {
        byte b = getByte();
        if (b == 15)
            return null;
        return b == 1;
    }

    /**
     * Same result as getByteAsInt, reached by adding 256 to negative bytes: a stored 0xFF reads as
     * -1 and becomes 255.
     */
    public int getUnsignedByte() {
        int b = _array[_position++];
        if (b < 0)
            return b + 256;
        return b;
    }

    /**
     * Writes one byte: 15 for null, 1 for true, 0 for false.
     */
    public void putBooleanObjectAsByte(Boolean b) {
        if (b == null) {
            putByte(15);
        } else if (b) {
            putByte(1);
        } else {
            putByte(0);
        }
    }

    public void putBooleanAsByte(boolean b) {
        if (b) {
            putByte(1);
        } else {
            putByte(0);
        }
    }

    /**
     * Only the low 8 bits of b are stored, so 300 is written as 44.
     */
    public void putByte(int b) {
        putUnsignedByte(b);
    }

    public void putUnsignedByte(int b) {
        ensure(1);
        _array[_position++] = (byte) b;
    }

    /**
     * Narrows the unsigned 16-bit value, so 0xFFFF reads as -1.
     */
    public short getShort() {
        return (short) getUnsignedShort();
    }

    public short getShort(int order) {
        return (short) getUnsignedShort(order);
    }

    public int getUnsignedShort() {
        return getUnsignedShort(_order);
    }

    /**
     * Builds the value from two bytes in the given order, masking each byte to avoid sign
     * extension. Bytes 0x12 0x34 give 0x1234 (4660) big-endian and 0x3412 (13330) little-endian.
     */
    public int getUnsignedShort(int order) {
        int result;
        int b;
        if (order == BIG_ENDIAN) {
            b = _array[_position++];
            result = (b & 0xFF) << 8;
            b = _array[_position++];
            result |= b & 0xFF;
        } else {
            b = _array[_position++];
            result = b & 0xFF;
            b = _array[_position++];
            result |= (b & 0xFF) << 8;
        }
        return result;
    }

    public void putShort(int s) {
        putUnsignedShort(s);
    }

    public void putShort(int s, int order) {
        putUnsignedShort(s, order);
    }

    public void putUnsignedShort(int nb) {
        putUnsignedShort(nb, _order);
    }

    /**
     * Writes the low 16 bits of nb and drops higher bits, so 70000 is stored as 4464.
     */
    public void putUnsignedShort(int nb, int order) {
        ensure(2);
        int b;

        if (order == BIG_ENDIAN) {
            b = (nb >> 8) & 0xFF;
            _array[_position++] = (byte) b;

            b = nb & 0xFF;
            _array[_position++] = (byte) b;
        } else {
            b = nb & 0xFF;
            _array[_position++] = (byte) b;
            b = (nb >> 8) & 0xFF;
            _array[_position++] = (byte) b;
        }
    }

    /**
     * Reads four bytes as unsigned and then narrows, so FF FF FF FE gives 4294967294 and then -2.
     */
    public int getInt() {
        return (int) getUnsignedInt();
    }

    public int getInt(int order) {
        return (int) getUnsignedInt(order);
    }

    public long getUnsignedInt() {
        return getUnsignedInt(_order);
    }

    /**
     * Each byte is masked to 0..255 and widened to long before shifting, so the top byte cannot
     * sign-extend and the result stays within 0..4294967295.
     */
    public long getUnsignedInt(int order) {
        long result;
        int b;

        if (order == BIG_ENDIAN) {
            b = _array[_position++];
            result = (long) (b & 0xFF) << 24;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 16;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 8;
            b = _array[_position++];
            result |= (long) (b & 0xFF);
        } else {
            b = _array[_position++];
            result = b & 0xFF;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 8;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 16;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 24;
        }
        return result;
    }

    /**
     * Static big-endian reads at an explicit index; they need no buffer and move no position.
     */
    public static int getIntBE(byte array[], int pos) {
        return (int) getUnsignedIntBE(array, pos);
    }

    public static long getUnsignedIntBE(byte array[], int pos) {
        long result;
        int b;
        b = array[pos++];
        result = (long) (b & 0xFF) << 24;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 16;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 8;
        b = array[pos++];
        result |= (long) (b & 0xFF);
        return result;
    }

    /**
     * The int widens to long with sign extension, but only the low 32 bits are written, so -2 is
     * stored as FF FF FF FE.
     */
    public void putInt(int nb) {
        putUnsignedInt(nb);
    }

    public void putInt(int nb, int order) {
        putUnsignedInt(nb, order);
    }

    public void putUnsignedInt(long nb) {
        putUnsignedInt(nb, _order);
    }

    public void putUnsignedInt(long nb, int order) {
        ensure(4);
        int b;

        if (order == BIG_ENDIAN) {
            b = (int) ((nb >> 24) & 0xFFL);
            _array[_position++] = (byte) b;

            b = (int) ((nb >> 16) & 0xFFL);
            _array[_position++] = (byte) b;

            b = (int) ((nb >> 8) & 0xFFL);
            _array[_position++] = (byte) b;

            b = (int) (nb & 0xFFL);
            _array[_position++] = (byte) b;
        } else {
            b = (int) (nb & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 8) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 16) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 24) & 0xFFL);
            _array[_position++] = (byte) b;
        }
    }

    public long getLong(int order) {
        return getLongByOrder(order);
    }

    public long getLong() {
        return getLong(_order);
    }

    /**
     * Assembles eight bytes. Masking each byte before its shift keeps a negative byte from filling
     * the upper bits with ones, and the top byte's 56-bit shift alone sets the sign of the result.
     */
    private long getLongByOrder(int order) {
        long result;
        int b;
        if (order == BIG_ENDIAN) {
            b = _array[_position++];
            result = (long) (b & 0xFF) << 56;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 48;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 40;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 32;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 24;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 16;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 8;
            b = _array[_position++];
            result |= (long) (b & 0xFF);
        } else {
            b = _array[_position++];
            result = b & 0xFF;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 8;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 16;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 24;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 32;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 40;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 48;
            b = _array[_position++];
            result |= (long) (b & 0xFF) << 56;
        }
        return result;
    }

    /**
     * Static counterpart of the big-endian branch, reading eight bytes at pos.
     */
    public static long getLongBE(byte array[], int pos) {
        long result;
        int b;
        b = array[pos++];
        result = (long) (b & 0xFF) << 56;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 48;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 40;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 32;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 24;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 16;
        b = array[pos++];
        result |= (long) (b & 0xFF) << 8;
        b = array[pos++];
        result |= (long) (b & 0xFF);
        return result;
    }

    public void putLong(long nb) {
        putLong(nb, _order);
    }

    /**
     * Writes all 64 bits in the given order; each shifted value is masked to 0xFF, so the
     * arithmetic right shift of negative values does not leak extra bits.
     */
    public void putLong(long nb, int order) {
        ensure(8);
        int b;

        if (order == BIG_ENDIAN) {
            b = (int) ((nb >> 56) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 48) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 40) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 32) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 24) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 16) & 0xFFL);
            _array[_position++] = (byte) b;

            b = (int) ((nb >> 8) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) (nb & 0xFFL);
            _array[_position++] = (byte) b;
        } else {
            b = (int) (nb & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 8) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 16) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 24) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 32) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 40) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 48) & 0xFFL);
            _array[_position++] = (byte) b;
            b = (int) ((nb >> 56) & 0xFFL);
            _array[_position++] = (byte) b;
        }
    }

    /**
     * Reads four bytes in the instance order and reinterprets their bits as an IEEE 754 float,
     * matching the bits putFloat writes.
     */
    public float getFloat() {
        final int ii = getInt();
        return Float.intBitsToFloat(ii);
    }

    public static float getFloatBE(byte data[], int pos) {
        final int ii = getIntBE(data, pos);
        return Float.intBitsToFloat(ii);
    }

    public void putFloat(float f) {
        final int ii = Float.floatToIntBits(f);
        putInt(ii);
    }

    /**
     * Reads eight bytes in the instance order and reinterprets their bits as a double, matching
     * putDouble.
     */
    public double getDouble() {
        final long ll = getLong();
        return Double.longBitsToDouble(ll);
    }

    public static double getDoubleBE(byte data[], int pos) {
        final long ll = getLongBE(data, pos);
        return Double.longBitsToDouble(ll);
    }

    public void putDouble(double d) {
        final long ll = Double.doubleToLongBits(d);
        putLong(ll);
    }

    /**
     * Fills all of b from the position and advances by b.length; System.arraycopy throws
     * IndexOutOfBoundsException if fewer bytes remain in the array.
     */
    public void get(byte[] b) {
        System.arraycopy(_array, _position, b, 0, b.length);
        _position += b.length;
    }

    public void get(byte[] b, int off, int length) {
        System.arraycopy(_array, _position, b, off, length);
        _position += length;
    }

    /**
     * ensure runs before the copy, so the array, which may just have been replaced, has room for
     * all of b.
     */
    public void put(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, _array, _position, b.length);
        _position += b.length;
    }

    public void put(byte[] b, int off, int length) {
        ensure(length);
        System.arraycopy(b, off, _array, _position, length);
        _position += length;
    }

    /**
     * Writes nb copies of value from the position without calling ensure, so the room must already
     * exist.
     */
    public void set(int nb, byte value) {
        for (int i = 0; i < nb; i++) {
            _array[_position++] = value;
        }
    }

    /**
     * Same as the byte version, with value narrowed to its low 8 bits.
     */
    public void set(int nb, int value) {
        for (int i = 0; i < nb; i++) {
            _array[_position++] = (byte) value;
        }
    }

    /**
     * Writes a compressed-int byte count and then the UTF-8 bytes. Null and the empty string both
     * write a count of 0, which getString reads back as null. Example: "hi" writes 0x82 (count 2
     * in the one-byte form), then 0x68 0x69.
     */
    public void put(String s) {
        if (s == null) {
            ensure(4);
            putCompressedInt( 0);
        } else {
            final byte[] sb = s.getBytes(UTF8);
            ensure(sb.length + 4);
            putCompressedInt(sb.length);
            put(sb);
        }
    }

    /**
     * Reads the count written by put(String). checkReadable rejects a negative count, or one
     * reaching past the array, before anything is allocated; the bytes are then decoded as UTF-8.
     */
    public String getString() {
        final int len = getCompressedInt();
        if (len == 0)
            return null;
        checkReadable(len);
        final byte[] sb = new byte[len];
        get(sb);
        return new String(sb, UTF8);
    }

    /**
     * Uses level 6 for StringCompressor.compress.
     */
    public void putCompressed(String s) throws Throwable {
        putCompressed(s, 6);
    }

    /**
     * Stores the length of the bytes returned by StringCompressor.compress as a highly compressed
     * int, followed by those bytes; null writes a length of 0. The put calls still run their own
     * ensure, so the ensure before them only grows the array ahead of time.
     */
    public void putCompressed(String s, int level) throws Throwable {
        if (s == null) {
            ensure(4);
            putHighlyCompressedInt(0);
        } else {
            final byte[] cb = StringCompressor.compress(s, level);
            ensure(4 + cb.length);
            putHighlyCompressedInt(cb.length);
            put(cb);
        }
    }

    /**
     * Reads the highly compressed length and returns null for 0; otherwise it hands the next len
     * bytes of the backing array to StringCompressor.decompress and then moves the position past
     * them.
     */
    public String getCompressedString() throws Throwable {
        final int len = getHighlyCompressedInt();
        if (len == 0)
            return null;
        checkReadable(len);
        final String s = StringCompressor.decompress(_array, _position, len);
            _position += len;
        return s;
    }

    /**
     * Bounds are checked against the whole backing array, not against the window length.
     */
    private void checkReadable(int len) {
        if (len < 0 || _array == null || len > _array.length - _position)
            throw new IndexOutOfBoundsException("length out of range: " + len);
    }

    /**
     * Inspects the header byte at the position without moving it.
     */
    public int sizeofCompressedNumber() {
        return sizeofCompressedNumber(_array, _position);
    }

    /**
     * Total bytes taken by a compressed number starting at pos, header included. A header with the
     * high bit set is the whole number; otherwise its low six bits give the payload size. Example:
     * header 0x02 means 1 + 2 = 3 bytes.
     */
    public static int sizeofCompressedNumber(byte[] array, int pos) {
        final byte b = array[pos];
        if ((b & 0x80) == 0x80)
            return 1;

        byte size = (byte)(b & 0x3F);
        return size + 1;
    }

    /**
     * Size of the highly compressed number at the position, header included, found without moving
     * the position.
     */
    public int sizeofHighlyCompressedNumber() {
        final byte b = _array[_position];
        if ((b & 0x80) == 0x80)
            return 1;

        // the low 3 bits hold the payload size minus one
        byte size = (byte)((b & 0x07) + 1);
        // Adds the header byte. Example: a header of 0x20 has payload size 1, so the result is 2.
        return size + 1;
    }

    /**
     * Widened shorts keep their sign, so testing bit 15 picks out exactly the negative values.
     */
    public void putCompressedShort(short nb) {
        putCompressedNumber(nb, 0x8000);
    }

    public void putHighlyCompressedShort(short nb) {
        putHighlyCompressedNumber(nb, 0x8000);
    }

    /**
     * The int literal 0x80000000 widens to a long with bits 31 to 63 set. A sign-extended negative
     * int has those bits too, so only negative ints match the sign test.
     */
    public void putCompressedInt(int nb) {
        putCompressedNumber(nb, 0x80000000);
    }

    public void putHighlyCompressedInt(int nb) {
        putHighlyCompressedNumber(nb, 0x80000000);
    }

    public void putCompressedLong(long nb) {
        putCompressedNumber(nb, 0x8000000000000000L);
    }

    public void putHighlyCompressedLong(long nb) {
        putHighlyCompressedNumber(nb, 0x8000000000000000L);
    }

    /**
     * Values 0..127 take one byte with the high bit set. Any other value gets a header byte
     * holding 0x40 when negative and the magnitude's byte count (1 to 8) in the low bits, followed
     * by the magnitude big-endian in that many bytes. Example: 300 writes 0x02, 0x01, 0x2C, and -5
     * passed as an int writes 0x41, 0x05.
     */
    public void putCompressedNumber(long nb, long signbit) {
        if (nb >= MIN_0_BYTE_NUMBER && nb <= MAX_0_BYTE_NUMBER) {
            ensure(1);
            int b = (int) nb;
            b |= 0x80;
            _array[_position++] = (byte) b;
        } else {

            int b = 0;
            // Negatives are stored as a sign flag plus their magnitude, so -1 costs two bytes
            // while 127 costs one.
            if ((nb & signbit) == signbit) {
                b = 0x40;
                nb = -nb;
            }
            byte size;
            // Picks the smallest byte count whose bound covers the magnitude; anything above MAX_7
            // uses all eight bytes.
            if (nb <= MAX_1_BYTE_NUMBER)
                size = 1;
            else if (nb <= MAX_2_BYTE_NUMBER)
                size = 2;
            else if (nb <= MAX_3_BYTE_NUMBER)
                size = 3;
            else if (nb <= MAX_4_BYTE_NUMBER)
                size = 4;
            else if (nb <= MAX_5_BYTE_NUMBER)
                size = 5;
            else if (nb <= MAX_6_BYTE_NUMBER)
                size = 6;
            else if (nb <= MAX_7_BYTE_NUMBER)
                size = 7;
            else
                size = 8;

            // The header's high bit stays clear, which tells the reader this is not the one-byte
            // form.
            b |= size;

            ensure(size + 1);
            _array[_position++] = (byte) b;

            // Entering at the case for size and falling through writes every byte above the lowest
            // one, most significant first. The lowest byte is written after the switch, so size 1
            // writes only that byte.
            switch (size) {
                // fallthrough
                case 8:
                    b = (int) ((nb >> 56) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 7:
                    b = (int) ((nb >> 48) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 6:
                    b = (int) ((nb >> 40) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 5:
                    b = (int) ((nb >> 32) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 4:
                    b = (int) ((nb >> 24) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 3:
                    b = (int) ((nb >> 16) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 2:
                    b = (int) ((nb >> 8) & 0xFFL);
                    _array[_position++] = (byte) b;
                default:
                    break;
            }
            b = (int) (nb & 0xFFL);
            _array[_position++] = (byte) b;
        }
    }


    /**
     * Returns 1 for 0..127. For other values it returns the payload byte count that
     * putHighlyCompressedNumber would choose, without the header byte.
     */
    public static int sizeOfHighlyCompressedNumber(int nb) {
        return sizeOfHighlyCompressedNumber(nb, 0x80000000); 
    }

    public static int sizeOfHighlyCompressedNumber(long nb) {
        return sizeOfHighlyCompressedNumber(nb, 0x8000000000000000L);
    }

    private static int sizeOfHighlyCompressedNumber(long nb, long signbit) {
        if (nb >= MIN_0_BYTE_NUMBER && nb <= MAX_0_BYTE_NUMBER) {
            return 1;
        } else {
            if ((nb & signbit) == signbit) {
                nb = -nb;
            }

            // last 3 bits
            int lnb = (int)(nb & 0x07);

            // remove last three bits
            nb >>= 3;

            byte size;
            if (nb <= MAX_1_BYTE_NUMBER)
                size = 1;
            else if (nb <= MAX_2_BYTE_NUMBER)
                size = 2;
            else if (nb <= MAX_3_BYTE_NUMBER)
                size = 3;
            else if (nb <= MAX_4_BYTE_NUMBER)
                size = 4;
            else if (nb <= MAX_5_BYTE_NUMBER)
                size = 5;
            else if (nb <= MAX_6_BYTE_NUMBER)
                size = 6;
            else if (nb <= MAX_7_BYTE_NUMBER)
                size = 7;
            else
                size = 8;
            return size;
        }
    }

    /**
     * Same as putCompressedNumber for 0..127. Otherwise the magnitude's low 3 bits go into header
     * bits 3 to 5 and the rest, shifted right by 3, forms the payload; the payload byte count
     * minus one fills header bits 0 to 2, and 0x40 still marks a negative. Example: 300 has low
     * bits 4 and rest 37, so it writes 0x20, 0x25.
     */
    public void putHighlyCompressedNumber(long nb, long signbit) {
        if (nb >= MIN_0_BYTE_NUMBER && nb <= MAX_0_BYTE_NUMBER) {
            ensure(1);
            int b = (int) nb;
            b |= 0x80;
            _array[_position++] = (byte) b;
        } else {

            int b = 0;
            if ((nb & signbit) == signbit) {
                b = 0x40;
                nb = -nb;
            }

            // last 3 bits
            int lnb = (int)(nb & 0x07);

            // remove last three bits
            nb >>= 3;

            byte size;
            if (nb <= MAX_1_BYTE_NUMBER)
                size = 1;
            else if (nb <= MAX_2_BYTE_NUMBER)
                size = 2;
            else if (nb <= MAX_3_BYTE_NUMBER)
                size = 3;
            else if (nb <= MAX_4_BYTE_NUMBER)
                size = 4;
            else if (nb <= MAX_5_BYTE_NUMBER)
                size = 5;
            else if (nb <= MAX_6_BYTE_NUMBER)
                size = 6;
            else if (nb <= MAX_7_BYTE_NUMBER)
                size = 7;
            else
                size = 8;

            // Header bits 3 to 5 hold the magnitude's low bits. The header stays below 0x80
            // because 0x40 | 0x38 | 0x07 is 0x7F.
            b |= (lnb << 3);
            // Storing size minus one lets the sizes 1 to 8 fit in three bits.
            b |= (size - 1);

            ensure(size + 1);
            _array[_position++] = (byte) b;

            // Same fallthrough layout as putCompressedNumber, applied to the shifted magnitude.
            switch (size) {
                // fallthrough
                case 8:
                    b = (int) ((nb >> 56) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 7:
                    b = (int) ((nb >> 48) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 6:
                    b = (int) ((nb >> 40) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 5:
                    b = (int) ((nb >> 32) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 4:
                    b = (int) ((nb >> 24) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 3:
                    b = (int) ((nb >> 16) & 0xFFL);
                    _array[_position++] = (byte) b;
                case 2:
                    b = (int) ((nb >> 8) & 0xFFL);
                    _array[_position++] = (byte) b;
                default:
                    break;
            }
            b = (int) (nb & 0xFFL);
            _array[_position++] = (byte) b;
        }
    }

    /**
     * Narrowing keeps the low 16 bits of the decoded long.
     */
    public short getCompressedShort() {
        return (short) getCompressedNumber();
    }

    public static short getCompressedShort(byte array[], int pos) {
        return (short) getCompressedNumber(array, pos);
    }

    public short getHighlyCompressedShort() {
        return (short) getHighlyCompressedNumber();
    }

    public int getCompressedInt() {
        return (int) getCompressedNumber();
    }

    public static int getCompressedInt(byte array[], int pos) {
        return (int) getCompressedNumber(array, pos);
    }

    public int getHighlyCompressedInt() {
        return (int) getHighlyCompressedNumber();
    }

    public static int getHighlyCompressedInt(byte array[], int pos) {
        return (int) getHighlyCompressedNumber(array, pos);
    }

    public long getCompressedLong() {
        return getCompressedNumber();
    }

    public static long getCompressedLong(byte array[], int pos) {
        return getCompressedNumber(array, pos);
    }

    public long getHighlyCompressedLong() {
        return getHighlyCompressedNumber();
    }

    /**
     * Decodes putCompressedNumber's format at the position and advances past it. A header with the
     * high bit set returns its low seven bits; otherwise the low six bits give the byte count and
     * bit 0x40 the sign. Example: 0x41 0x05 returns -5.
     */
    public long getCompressedNumber() {
        long result;
        int b = _array[_position++];
        if ((b & 0x80) == 0x80) {
            return (b & 0x7F);
        } else {
            final boolean negative = (b & 0x40) == 0x40;
            final byte size = (byte) (b & 0x3F);
            result = 0;
            switch (size) {
                //@formatter:off
            // fallthrough
            case 8: b = _array[_position++]; result |= (long) (b & 0xFF) << 56;
            case 7: b = _array[_position++]; result |= (long) (b & 0xFF) << 48;
            case 6: b = _array[_position++]; result |= (long) (b & 0xFF) << 40;
            case 5: b = _array[_position++]; result |= (long) (b & 0xFF) << 32;
            case 4: b = _array[_position++]; result |= (long) (b & 0xFF) << 24;
            case 3: b = _array[_position++]; result |= (long) (b & 0xFF) << 16;
            case 2: b = _array[_position++]; result |= (long) (b & 0xFF) << 8;
            default : break;
                //@formatter:on
            }
            // The lowest byte is always read after the switch, matching the writer, so a byte
            // count of 1 reads just this byte.
            b = _array[_position++];
            result |= (b & 0xFF);
            if (negative)
                result = -result;
        }
        return result;
    }

    /**
     * Same decoding from an explicit index. pos is a local copy, so a caller walking several
     * numbers advances with sizeofCompressedNumber.
     */
    public static long getCompressedNumber(byte array[], int pos) {
        long result;
        int b = array[pos++];
        if ((b & 0x80) == 0x80) {
            return (b & 0x7F);
        } else {
            final boolean negative = (b & 0x40) == 0x40;
            final byte size = (byte) (b & 0x3F);
            result = 0;
            switch (size) {
                //@formatter:off
            // fallthrough
                case 8: b = array[pos++]; result |= (long) (b & 0xFF) << 56;
                case 7: b = array[pos++]; result |= (long) (b & 0xFF) << 48;
                case 6: b = array[pos++]; result |= (long) (b & 0xFF) << 40;
                case 5: b = array[pos++]; result |= (long) (b & 0xFF) << 32;
                case 4: b = array[pos++]; result |= (long) (b & 0xFF) << 24;
                case 3: b = array[pos++]; result |= (long) (b & 0xFF) << 16;
                case 2: b = array[pos++]; result |= (long) (b & 0xFF) << 8;
                default : break;
                //@formatter:on
            }
            b = array[pos++];
            result |= (b & 0xFF);
            if (negative)
                result = -result;
        }
        return result;
    }

    /**
     * Decodes putHighlyCompressedNumber's format: it reads the payload, shifts it left by 3,
     * restores the three low bits from the header and then applies the sign. Example: 0x20 0x25
     * gives 37 << 3 | 4 = 300.
     */
    public long getHighlyCompressedNumber() {
        long result;
        int b = _array[_position++];
        if ((b & 0x80) == 0x80) {
            return (b & 0x7F);
        } else {
            final boolean negative = (b & 0x40) == 0x40;
            // Header bits 3 to 5 hold the magnitude's low bits, and bits 0 to 2 hold the payload
            // size minus one.
            final int lnb = (b >> 3) & 0x07;
            final byte size = (byte) ((b & 0x7) + 1);
            result = 0;
            switch (size) {
                //@formatter:off
            // fallthrough
                case 8: b = _array[_position++]; result |= (long) (b & 0xFF) << 56;
                case 7: b = _array[_position++]; result |= (long) (b & 0xFF) << 48;
                case 6: b = _array[_position++]; result |= (long) (b & 0xFF) << 40;
                case 5: b = _array[_position++]; result |= (long) (b & 0xFF) << 32;
                case 4: b = _array[_position++]; result |= (long) (b & 0xFF) << 24;
                case 3: b = _array[_position++]; result |= (long) (b & 0xFF) << 16;
                case 2: b = _array[_position++]; result |= (long) (b & 0xFF) << 8;
                default : break;
                //@formatter:on
            }
            b = _array[_position++];
            result |= (b & 0xFF);
            result <<= 3;
            result |= lnb;
            if (negative)
                result = -result;
        }
        return result;
    }

    /**
     * Static form that reads at pos without moving any buffer position.
     */
    public static long getHighlyCompressedNumber(byte[] array, int pos) {
        long result;
        int b = array[pos++];
        if ((b & 0x80) == 0x80) {
            return (b & 0x7F);
        } else {
            final boolean negative = (b & 0x40) == 0x40;
            final int lnb = (b >> 3) & 0x07;
            final byte size = (byte) ((b & 0x7) + 1);
            result = 0;
            switch (size) {
                //@formatter:off
            // fallthrough
                case 8: b = array[pos++]; result |= (long) (b & 0xFF) << 56;
                case 7: b = array[pos++]; result |= (long) (b & 0xFF) << 48;
                case 6: b = array[pos++]; result |= (long) (b & 0xFF) << 40;
                case 5: b = array[pos++]; result |= (long) (b & 0xFF) << 32;
                case 4: b = array[pos++]; result |= (long) (b & 0xFF) << 24;
                case 3: b = array[pos++]; result |= (long) (b & 0xFF) << 16;
                case 2: b = array[pos++]; result |= (long) (b & 0xFF) << 8;
                default : break;
                //@formatter:on
            }
            b = array[pos++];
            result |= (b & 0xFF);
            result <<= 3;
            result |= lnb;
            if (negative)
                result = -result;
        }
        return result;
    }

    /**
     * Writes a bitmask byte whose bit i is set when b[off + i] is non-zero, then only the non-zero
     * bytes in index order. Example: 0,5,0,0,0,0,0,7 writes 0x82, 5, 7, three bytes instead of
     * eight; all zeros writes a single 0.
     */
    public void putCompressedEightBytes(byte[] b, int off) {
        byte bm = (byte) 0;
        int nb = 0;

        for (int i = 0; i < 8; i++) {
            if (b[off + i] != 0) {
                bm |=  (1 << i);
                nb++;
            }
        }

        // Room is needed only for the mask and the non-zero bytes.
        ensure(1 + nb);

        _array[_position++] = bm;

        if (nb > 0) {
            for (int i = 0; i < 8; i++) {
                byte v = b[off + i];
                if (v != 0) {
                    _array[_position++] = v;
                }
            }
        }
    }

    /**
     * Reverses putCompressedEightBytes and fills all eight bytes of b from off: each set mask bit
     * takes the next stored byte, and each clear bit gives 0.
     */
    public void getCompressedEightBytes(byte[]b, int off) {

        byte bm = _array[_position++];
        for (int i = 0; i < 8; i++) {
            int mask = (1 << i);
            // bm is sign-extended to int, but the mask tests only bit i, so bit 7 still reads
            // correctly.
            if ((bm & mask) == mask ) {
                b[off++] = _array[_position++];
            } else {
                b[off++] = (byte) 0;
            }
        }
    }

    /**
     * Skips nb consecutive numbers in the putCompressedNumber format by reading each header's
     * size; the highly compressed format has a different header and is not handled here.
     */
    public void skipCompressedNumbers(int nb) {
        for (int i = 0; i < nb; i++) {
            final int len = sizeofCompressedNumber();
            skipBytes(len);
        }
    }

    /**
     * Same walk as skipCompressedNumbers, but it also returns the bytes skipped; the position ends
     * after the last number.
     */
    public int bytesOfCompressedNumbers(int nb) {
        int total = 0;
        for (int i = 0; i < nb; i++) {
            final int len = sizeofCompressedNumber();
            total += len;
            skipBytes(len);
        }
        return total;

    }

    public void incPosition(int len) {
        setPosition(position() + len);
    }

    /**
     * Writes the backing array from index 0 up to the position, regardless of the data offset, and
     * changes no buffer state.
     */
    public void send(final OutputStream os) throws Throwable {
        os.write(_array, 0, _position);
    }

    // ===========================================================================
    // STATIC METHODES
    // ===========================================================================

    public static long getCompressedLong(NetworkDataBuffer db, int off, int i) {
        // Reads from the other buffer's backing array at the given offset; that buffer's position
        // and data offset play no part.
        return getCompressedLong(db._array, off, i);
    }

    /**
     * Skips i compressed numbers starting at off and decodes the next one, so i is a zero-based
     * index. Example: with 0x85, 0x02 0x01 0x2C at off, i = 1 skips one byte and returns 300.
     */
    public static long getCompressedLong(byte array[], int off, int i) {
        for (int j = 0; j < i; j++) {
            off += sizeofCompressedNumber(array, off);
        }
        return getCompressedLong(array, off);
    }

    /**
     * Decodes nb consecutive compressed numbers into ls from index 0; each step advances off by
     * that number's encoded size.
     */
    public static void getCompressedLongs(byte array[], int off, long ls[], int nb) {
        int i = 0;
        for (int j = 0; j < nb; j++) {
            ls[i++] = getCompressedLong(array, off);
            off += sizeofCompressedNumber(array, off);
        }
    }

    public static int getCompressedInt(NetworkDataBuffer db, int off, int i) {
        return getCompressedInt(db._array, off, i);
    }

    public static int getCompressedInt(byte array[], int off, int i) {
        for (int j = 0; j < i; j++) {
            off += sizeofCompressedNumber(array, off);
        }
        return getCompressedInt(array, off);
    }

    /**
     * Int version of getCompressedLongs; each decoded value is narrowed to int.
     */
    public static void getCompressedInts(byte array[], int off, int is[], int nb) {
        int i = 0;
        for (int j = 0; j < nb; j++) {
            is[i++] = getCompressedInt(array, off);
            off += sizeofCompressedNumber(array, off);
        }
    }

    public static short getCompressedShort(NetworkDataBuffer db, int off, int i) {
        return getCompressedShort(db._array, off, i);
    }

    /**
     * Skips i compressed numbers from off and returns the next one narrowed to short.
     */
    public static short getCompressedShort(byte array[], int off, int i) {
        for (int j = 0; j < i; j++) {
            off += sizeofCompressedNumber(array, off);
        }
        return getCompressedShort(array, off);
    }

    /**
     * A plain index at off plus i, with no decoding.
     */
    public static byte getByte(byte array[], int off, int i) {
        return array[off + i];
    }

    /**
     * Ensures room, then moves the position forward without writing, so the padding keeps whatever
     * the array already held there, which is zero in a region just grown by ensure.
     */
    public void addPadding(int padding) {
        ensure(padding);
        incPosition(padding);
    }
}
