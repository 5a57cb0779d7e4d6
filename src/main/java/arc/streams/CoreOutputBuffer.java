/*
 * Writes typed values into the slice [offset, offset + length) of a byte array. Each DataIo write
 * method returns the index just past its bytes, and setPosition makes that the new cursor. Besides
 * the cursor, the buffer tracks a high-water mark _end. The cursor can move back to overwrite
 * earlier bytes without shrinking the written span dataStart()..dataEnd(), which is what
 * writeToStream emits. clear() resets cursor and mark so the array can be reused.
 */
package arc.streams;

import arc.io.DataIo;

import java.io.IOException;
import java.io.OutputStream;

public class CoreOutputBuffer implements CoreOutput, Streamable
{
    private final byte[] _data;
    private final int _start;
    private final int _limit;
    private int _position;
    /**
     * Highest position reached so far; it only moves back on clear().
     */
    private int _end;

    public CoreOutputBuffer(int size) {
        _data = new byte[size];
        _start = 0;
        _limit = _data.length;
        _position = _start;
        _end = _start;
    }

    public CoreOutputBuffer(byte[] data, int offset, int length) {
        _data = data;
        _start = offset;
        _limit = offset + length;
        _position = _start;
        _end = _start;
    }

    public void clear() {
        _position = _start;
        _end = _start;
    }

    public byte[] data() {
        return _data;
    }

    public int position() {
        return _position;
    }

    /**
     * Example: after 8 bytes are written, end is 8; setPosition(2) then writeShort moves the
     * cursor to 4 but end stays 8, so dataLength() is still 8.
     */
    public void setPosition(int position) {
        // TODO: validation,  position must be within: _start.._limit
        _position = position;
        _end = Math.max(_end, _position);
    }

    public int dataStart() {
        return _start;
    }

    public int dataEnd() {
        return _end;
    }

    public int dataLength() {
        return _end - _start;
    }

    /**
     * Reports the written span, the same byte count writeToStream emits.
     */
    public long sizeOf() {
        return dataLength();
    }

    public int limit() {
        return _limit;
    }

    @Override
    public void writeBoolean(boolean value) {
        setPosition(DataIo.writeBooleanAsByte(_data, _position, value));
    }

    @Override
    public void writeByte(byte value) {
        setPosition(DataIo.writeByte(_data, _position, value));
    }

    @Override
    public void writeUnsignedByte(int value) {
        setPosition(DataIo.writeUnsignedByte(_data, _position, value));
    }

    @Override
    public void writeShort(short value) {
        setPosition(DataIo.writeShort(_data, _position, value));
    }

    @Override
    public void writeUnsignedShort(int value) {
        setPosition(DataIo.writeUnsignedShort(_data, _position, value));
    }

    @Override
    public void writeInt(int value) {
        setPosition(DataIo.writeInt(_data, _position, value));
    }

    @Override
    public void writeUnsignedInt(long value) {
        setPosition(DataIo.writeUnsignedInt(_data, _position, value));
    }

    @Override
    public void writeLong(long value) {
        setPosition(DataIo.writeLong(_data, _position, value));
    }

    @Override
    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    @Override
    public void writeFixedPoint32(float value) {
        // A signed 16.16 fixed point value.
        writeInt((int) Math.round(value * 65536.0));
    }

    @Override
    public void writeUnsignedFixedPoint32(float value) {
        // An unsigned 16.16 fixed point value.
        writeUnsignedInt(Math.round(value * 65536.0));
    }

    @Override
    public void writeFixedPoint16(float value) {
        // A signed 8.8 fixed point value.
        writeShort((short) Math.round(value * 256.0));
    }

    @Override
    public void writeAscii(String value) {
        setPosition(DataIo.writeStringAscii(_data, _position, value));
    }

    @Override
    public void writeUTF(String value) {
        setPosition(DataIo.writeStringUTF(_data, _position, value));
    }

    @Override
    public void writeToStream(OutputStream output) throws IOException {
        // Emits everything from the start to the high-water mark, whatever the current cursor is.
        output.write(data(), dataStart(), dataLength());
    }
}
