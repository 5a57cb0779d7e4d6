/*
 * Declares typed writes of booleans, signed and unsigned integers, floats, fixed point values and
 * length-prefixed strings. The array-based and stream-based writers implement it, and each method
 * matches a read method of the CoreInput readers.
 */
package arc.streams;

import java.io.IOException;

public interface CoreOutput
{
    public void writeBoolean(boolean b) throws IOException;
    public void writeByte(byte b) throws IOException;
    public void writeUnsignedByte(int b) throws IOException;
    public void writeShort(short n) throws IOException;
    public void writeUnsignedShort(int n) throws IOException;
    public void writeInt(int n) throws IOException;
    public void writeUnsignedInt(long n) throws IOException;
    public void writeLong(long value) throws IOException;
    public void writeFloat(float value) throws IOException;
    /**
     * Fixed point writers take a float and store it scaled, as 16.16 in four bytes or 8.8 in two.
     */
    public void writeFixedPoint32(float value) throws IOException;
    public void writeUnsignedFixedPoint32(float value) throws IOException;
    public void writeFixedPoint16(float value) throws IOException;

    public void writeAscii(String value) throws IOException;
    public void writeUTF(String value) throws IOException;
}
