/*
 * Writes typed values to a wrapped OutputStream. Each value is encoded into a reusable scratch
 * array with DataIo and passed on in a single write call. Encoding always starts at index 0, so
 * the end index DataIo returns is also the byte count. Strings too large for the scratch array
 * make it grow, and the larger array is kept for later writes.
 */
package arc.streams;

import arc.io.DataIo;

import java.io.IOException;
import java.io.OutputStream;

public class CoreOutputStream extends LongFilterOutputStream implements CoreOutput
{
    /**
     * Scratch array starting at 512 bytes; string writes replace it with a larger one when needed.
     */
    private byte[] _buffer;
    
    public CoreOutputStream(OutputStream delegate) {
        super(delegate);
        _buffer = new byte[512];
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        writeBuffer(_buffer, DataIo.writeBooleanAsByte(_buffer, 0, value));
    }

    @Override
    public void writeByte(byte value) throws IOException {
        writeBuffer(_buffer, DataIo.writeByte(_buffer, 0, value));
    }

    @Override
    public void writeUnsignedByte(int value) throws IOException {
        writeBuffer(_buffer, DataIo.writeUnsignedByte(_buffer, 0, value));
    }

    @Override
    public void writeShort(short value) throws IOException {
        writeBuffer(_buffer, DataIo.writeShort(_buffer, 0, value));
    }

    @Override
    public void writeUnsignedShort(int value) throws IOException {
        writeBuffer(_buffer, DataIo.writeUnsignedShort(_buffer, 0, value));
    }

    @Override
    public void writeInt(int value) throws IOException {
        writeBuffer(_buffer, DataIo.writeInt(_buffer, 0, value));
    }

    @Override
    public void writeUnsignedInt(long value) throws IOException {
        writeBuffer(_buffer, DataIo.writeUnsignedInt(_buffer, 0, value));
    }

    @Override
    public void writeLong(long value) throws IOException {
        writeBuffer(_buffer, DataIo.writeLong(_buffer, 0, value));
    }

    @Override
    public void writeFloat(float value) throws IOException {
        writeInt(Float.floatToIntBits(value));
    }

    @Override
    public void writeFixedPoint32(float value) throws IOException {
        // A signed 16.16 fixed point value.
        writeInt((int) Math.round(value * 65536.0));
    }

    @Override
    public void writeUnsignedFixedPoint32(float value) throws IOException {
        // An unsigned 16.16 fixed point value.
        writeUnsignedInt(Math.round(value * 65536.0));
    }

    @Override
    public void writeFixedPoint16(float value) throws IOException {
        // A signed 8.8 fixed point value.
        writeShort((short) Math.round(value * 256.0));
    }

    @Override
    public void writeAscii(String value) throws IOException {
        // Each ASCII char is one byte, so the char count sizes the body: "abc" needs 5 bytes with
        // its prefix.
        int length = value.length() + 2; // + 2 bytes for the length indicator
        byte[] buffer = length > _buffer.length ? allocateNewBuffer(length) : _buffer;
        writeBuffer(buffer, DataIo.writeStringAscii(buffer, 0, value));
    }

    @Override
    public void writeUTF(String value) throws IOException {
        // UTF chars can take more than one byte, so the encoded length is measured instead of the
        // char count.
        int length = DataIo.stringLengthUTF(value) + 2; // + 2 bytes for the length indicator
        byte[] buffer = length > _buffer.length ? allocateNewBuffer(length) : _buffer;
        writeBuffer(buffer, DataIo.writeStringUTF(buffer, 0, value));
    }

    private void writeBuffer(byte[] buffer, int length) throws IOException {
        write(buffer, 0, length);
    }

    /**
     * Replaces _buffer so later large strings reuse the grown array.
     */
    private byte[] allocateNewBuffer(int length) {
        _buffer = new byte[length];
        return _buffer;
    }
}
