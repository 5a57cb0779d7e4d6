/*
 * Reads typed values from the slice [offset, offset + length) of a byte array, with DataIo doing
 * the decoding. Each read first checks through validateAvailable that the value fits before the
 * limit, then decodes at the cursor and advances it by the value's width. A read that does not fit
 * throws ExBufferUnderflow before the cursor moves, so a failed read leaves the position
 * unchanged. position() and limit() are absolute indices into data(), not offsets from the slice
 * start.
 */
package arc.streams;

import arc.io.DataIo;

import java.io.IOException;

public class CoreInputBuffer implements CoreInput
{
    private final byte[] _data;
    private final int _start;
    private final int _limit;
    /**
     * Absolute index of the next byte to read; it starts at _start and reads keep it at or below
     * _limit.
     */
    private int _position;

    public CoreInputBuffer(byte[] data) {
        this(data, 0, data.length);
    }

    public CoreInputBuffer(byte[] data, int offset, int length) {
        _data = data;
        _start = offset;
        _position = _start;
        _limit = offset + length;
    }

    public byte[] data() {
        return _data;
    }

    public int position() {
        return _position;
    }

    public int limit() {
        return _limit;
    }

    @Override
    public boolean readBoolean() throws IOException {
        validateAvailable(1);

        boolean value = DataIo.readByteAsBoolean(_data, _position);
        _position ++;

        return value;
    }

    @Override
    public byte readByte() throws IOException {
        validateAvailable(1);

        byte value = DataIo.readByte(_data, _position);
        _position ++;

        return value;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        validateAvailable(1);

        int value = DataIo.readUnsignedByte(_data, _position);
        _position ++;

        return value;
    }

    @Override
    public short readShort() throws IOException {
        validateAvailable(2);

        short value = DataIo.readShort(_data, _position);
        _position += 2;

        return value;
    }

    @Override
    public int readUnsignedShort() throws IOException {
        validateAvailable(2);

        int value = DataIo.readUnsignedShort(_data, _position);
        _position += 2;

        return value;
    }

    @Override
    public int readInt() throws IOException {
        validateAvailable(4);

        int value = DataIo.readInt(_data, _position);
        _position += 4;

        return value;
    }

    @Override
    public long readUnsignedInt() throws IOException {
        validateAvailable(4);

        long value = DataIo.readUnsignedInt(_data, _position);
        _position += 4;

        return value;
    }

    @Override
    public long readLong() throws IOException {
        validateAvailable(8);

        long value = DataIo.readLong(_data, _position);
        _position += 8;

        return value;
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Example: the int 0x00018000 (98304) divided by 65536 gives 1.5.
     */
    @Override
    public float readFixedPoint32() throws IOException {
        // A signed 16.16 fixed point value.
        return readInt() / 65536.0f;
    }

    @Override
    public float readUnsignedFixedPoint32() throws IOException {
        // An unsigned 16.16 fixed point value.
        return (float) (readUnsignedInt() / 65536.0);
    }

    /**
     * Example: the short 0x0180 (384) divided by 256 gives 1.5.
     */
    @Override
    public float readFixedPoint16() throws IOException {
        // A signed 8.8 fixed point value.
        return readShort() / 256.0f;
    }

    @Override
    public String readAscii() throws IOException {
        // The prefix gives only the string's byte count, so the cursor skips prefix and body
        // together: a prefix of 5 advances it by 7.
        int length = DataIo.stringLengthAscii(_data, _position) + 2; // + 2 bytes for the length indicator
        validateAvailable(length);

        String value = DataIo.readStringAscii(_data, _position);
        _position += length;

        return value;
    }

    @Override
    public String readUTF() throws IOException {
        int length = DataIo.stringLengthUTF(_data, _position) + 2; // + 2 bytes for the length indicator
        validateAvailable(length);

        String value = DataIo.readStringUTF(_data, _position);
        _position += length;

        return value;
    }

    /**
     * Example: with position 10 and limit 12, a 4-byte readInt gives 14 > 12 and throws.
     */
    private void validateAvailable(int numberOfBytes) {
        if (_position + numberOfBytes > _limit) {
            throw new ExBufferUnderflow();
        }
    }

    @Override
    public void readFully(byte[] data) throws IOException {
        readFully(data, 0, data.length);
    }

    @Override
    public void readFully(byte[] data, int offset, int length) throws IOException {
        // A length of zero passes the check and copies nothing.
        validateAvailable(length);
        System.arraycopy(_data, _position, data, offset, length);
        _position += length;
    }

    /**
     * Example: with position 8 and limit 10, skip(5) moves only 2 and returns 2.
     */
    @Override
    public long skip(long numberOfBytes) throws IOException {
        // Skipping stops at the limit.
        long n = Math.min(numberOfBytes, _limit - _position);
        _position += n;
        return n;
    }
}
