/*
 * Reads the same typed values as the buffer-based reader, but from a wrapped LongInputStream. Each
 * typed read pulls its exact byte count into a reusable 512-byte scratch array and decodes it
 * there with DataIo. readFully keeps calling read until the count is reached and throws
 * EOFException if the stream ends first, so a typed read either returns a whole value or fails.
 * Strings take two steps: the 2-byte length prefix is read first, then the body is placed right
 * after it so DataIo can decode prefix and body together from index 0.
 */
package arc.streams;

import arc.io.DataIo;

import java.io.EOFException;
import java.io.IOException;

public class CoreInputStream extends LongFilterInputStream implements CoreInput
{
    /**
     * Scratch space reused by every typed read; each value is decoded from it before the next read
     * overwrites it.
     */
    private byte[] _buffer;

    public CoreInputStream(LongInputStream delegate) {
        super(delegate);
        _buffer = new byte[512];
    }

    @Override
    public boolean readBoolean() throws IOException {
        readFully(_buffer, 0, 1);
        return DataIo.readByteAsBoolean(_buffer, 0);
    }

    @Override
    public byte readByte() throws IOException {
        readFully(_buffer, 0, 1);
        return DataIo.readByte(_buffer, 0);
    }

    @Override
    public int readUnsignedByte() throws IOException {
        readFully(_buffer, 0, 1);
        return DataIo.readUnsignedByte(_buffer, 0);
    }

    @Override
    public short readShort() throws IOException {
        readFully(_buffer, 0, 2);
        return DataIo.readShort(_buffer, 0);
    }

    @Override
    public int readUnsignedShort() throws IOException {
        readFully(_buffer, 0, 2);
        return DataIo.readUnsignedShort(_buffer, 0);
    }

    @Override
    public int readInt() throws IOException {
        readFully(_buffer, 0, 4);
        return DataIo.readInt(_buffer, 0);
    }

    @Override
    public long readUnsignedInt() throws IOException {
        readFully(_buffer, 0, 4);
        return DataIo.readUnsignedInt(_buffer, 0);
    }

    @Override
    public long readLong() throws IOException {
        readFully(_buffer, 0, 8);
        return DataIo.readLong(_buffer, 0);
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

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

    @Override
    public float readFixedPoint16() throws IOException {
        // A signed 8.8 fixed point value.
        return readShort() / 256.0f;
    }

    @Override
    public String readAscii() throws IOException {
        readFully(_buffer, 0, 2);
        int length = DataIo.stringLengthAscii(_buffer, 0);
        int totalLength = length + 2;
        // A string whose prefix and body exceed 512 bytes gets a one-off array, e.g. a length of
        // 600 needs 602 bytes. The two prefix bytes are copied into it because the decoder reads
        // the prefix from index 0.
        byte[] buffer = totalLength > _buffer.length ? allocateNewBuffer(totalLength, 2) : _buffer;

        readFully(buffer, 2, length);

        return DataIo.readStringAscii(buffer, 0);
    }

    @Override
    public String readUTF() throws IOException {
        readFully(_buffer, 0, 2);
        int length = DataIo.stringLengthUTF(_buffer, 0);
        int totalLength = length + 2;
        byte[] buffer = totalLength > _buffer.length ? allocateNewBuffer(totalLength, 2) : _buffer;

        readFully(buffer, 2, length);

        return DataIo.readStringUTF(buffer, 0);
    }

    @Override
    public final void readFully(byte[] data) throws IOException {
        readFully(data, 0, data.length);
    }

    @Override
    public final void readFully(byte[] data, int offset, int length) throws IOException {
        int bytesRead = 0;
        while (bytesRead < length) {
            // read may return fewer bytes than asked, so each pass continues at the offset already
            // filled.
            int count = read(data, offset + bytesRead, length - bytesRead);
            if (count < 0) {
                throw new EOFException();
            }
            bytesRead += count;
        }
    }

    /**
     * Only the first copyOriginalBytes of the scratch array are copied. _buffer itself stays at
     * its size, unlike in the output stream writer.
     */
    private byte[] allocateNewBuffer(int length, int copyOriginalBytes) {
        byte[] newBuffer = new byte[length];
        System.arraycopy(_buffer, 0, newBuffer, 0, copyOriginalBytes);
        return newBuffer;
    }
}
