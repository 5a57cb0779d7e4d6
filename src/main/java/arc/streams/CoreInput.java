/*
 * Declares reads of fixed-size primitives, fixed-point numbers and strings, plus bulk reads and
 * skipping, in the form CoreOutput writes them. Each read signals failure with IOException.
 */
package arc.streams;

import java.io.IOException;

/**
 * Reads the primitive and string values that CoreOutput writes.
 */
public interface CoreInput
{
    public boolean readBoolean() throws IOException;
    public byte readByte() throws IOException;
    /**
     * An unsigned byte is returned as an int in the range 0 to 255.
     */
    public int readUnsignedByte() throws IOException;
    public short readShort() throws IOException;
    public int readUnsignedShort() throws IOException;
    public int readInt() throws IOException;
    /**
     * An unsigned 32-bit value is returned in a long, since an int cannot hold values above
     * 2147483647.
     */
    public long readUnsignedInt() throws IOException;
    public long readLong() throws IOException;
    public float readFloat() throws IOException;
    public float readFixedPoint32() throws IOException;
    public float readUnsignedFixedPoint32() throws IOException;
    public float readFixedPoint16() throws IOException;
    public String readAscii() throws IOException;
    public String readUTF() throws IOException;
    public void readFully(byte[] data) throws IOException;
    public void readFully(byte[] data, int offset, int length) throws IOException;
    public long skip(long numberOfBytes) throws IOException;
}
