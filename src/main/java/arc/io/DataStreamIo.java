/*
 * Reads and writes fixed-width integers, floating-point values and fixed-size ASCII fields on Java
 * data streams, with explicit big-endian and little-endian (LE) forms. Each method consumes or
 * produces exactly the bytes of one value, so the stream position moves by that value's width.
 * Most methods go one byte at a time through readByte or writeByte, and the overloads that take a
 * boolean choose the byte order at run time. If the stream ends in the middle of a value, readByte
 * throws EOFException and the bytes already read stay consumed.
 */
package arc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataStreamIo {

  /**
   * Reads a field of maxLen bytes in which a zero byte can end the text early. For maxLen 8 and
   * the bytes 'a', 'b', 'c', 0, the loop reads four bytes and maxIdx is 3. It then skips 4 more,
   * so eight bytes are consumed in all. If there is no zero byte, all maxLen bytes become chars
   * and nothing is skipped.
   */
  public static String readAsciiString(DataInputStream in, int maxLen) throws IOException {
    char[] sb = new char[maxLen];
    int b;
    int maxIdx = 0;

    for (int i = 0; i < maxLen; i++) {
      b = in.readUnsignedByte();
      if (b == 0) {
        break;
      } else {
        sb[maxIdx++] = (char) b;
      }
    }

    // skip the rest of the fixed-size field after the terminating zero
    if (maxIdx < maxLen) {
      // The -1 accounts for the zero already read. skipBytes keeps skipping until the count is
      // reached or the stream has no more bytes.
      in.skipBytes(maxLen - maxIdx - 1);
    }

    return new String(sb, 0, maxIdx);
  }

  public static int readByte(DataInputStream in) throws IOException {
    return in.readByte();
  }

  /**
   * Adds 256 to negative bytes, so 0xFF gives 255, the same result as
   * DataInputStream.readUnsignedByte.
   */
  public static int readUnsignedByte(DataInputStream in) throws IOException {
    int b = in.readByte();
    if (b < 0) b += 0x100;
    return b;
  }

  public static void writeUnsignedShort(DataOutputStream os, int nb) throws IOException {
    int b = ((nb >> 8) & 0xFF);
    os.writeByte(b);
    b = (nb & 0xFF);
    os.writeByte(b);
  }

  /**
   * Big-endian, returned as an int so the range is 0..65535.
   */
  public static int readUnsignedShort(DataInputStream in) throws IOException {
    int b = in.readByte();
    int result = (b & 0xFF) << 8;
    b = in.readByte();
    result |= b & 0xFF;
    return result;
  }

  public static int readUnsignedShortLE(DataInputStream in) throws IOException {
    int b = in.readByte();
    int result = b & 0xFF;
    b = in.readByte();
    result |= (b & 0xFF) << 8;
    return result;
  }

  /**
   * Writes the same two bytes as writeUnsignedShortLE, using only the low 16 bits of nb.
   */
  public static void writeShortLE(DataOutputStream os, int nb) throws IOException {
    int b = (nb & 0xFF);
    os.writeByte(b);
    b = ((nb >> 8) & 0xFF);
    os.writeByte(b);
  }

  public static void writeUnsignedShortLE(DataOutputStream os, int nb) throws IOException {
    int b = (nb & 0xFF);
    os.writeByte(b);
    b = ((nb >> 8) & 0xFF);
    os.writeByte(b);
  }

  /**
   * Writes the low 32 bits of nb, most significant first; readUnsignedInt reads them back as a
   * non-negative long.
   */
  public static void writeUnsignedInt(DataOutputStream os, long nb) throws IOException {
    int b = (int) ((nb >> 24) & 0xFFL);
    os.writeByte(b);
    b = (int) ((nb >> 16) & 0xFFL);
    os.writeByte(b);
    b = (int) ((nb >> 8) & 0xFFL);
    os.writeByte(b);
    b = (int) (nb & 0xFFL);
    os.writeByte(b);
  }

  public static void writeIntLE(DataOutputStream os, int nb) throws IOException {
    int b = (nb & 0xFF);
    os.writeByte(b);
    b = ((nb >> 8) & 0xFF);
    os.writeByte(b);
    b = ((nb >> 16) & 0xFF);
    os.writeByte(b);
    b = ((nb >> 24) & 0xFF);
    os.writeByte(b);
  }

  /**
   * Chooses the byte order on each call, for callers that know the endianness only at run time.
   */
  public static short readShort(DataInputStream in, boolean littleEndian) throws IOException {
    if (littleEndian) {
      return readShortLE(in);
    } else {
      return readShort(in);
    }
  }

  /**
   * The cast restores the sign, so bytes 0x80 0x00 give -32768.
   */
  public static short readShort(DataInputStream in) throws IOException {
    int b = in.readByte();
    int result = (b & 0xFF) << 8;
    b = in.readByte();
    result |= b & 0xFF;
    return (short) result;
  }

  public static short readShortLE(DataInputStream in) throws IOException {
    int b = in.readByte();
    int result = b & 0xFF;
    b = in.readByte();
    result |= (b & 0xFF) << 8;
    return (short) result;
  }

  public static int readInt(DataInputStream in, boolean littleEndian) throws IOException {
    if (littleEndian) {
      return readIntLE(in);
    } else {
      return readInt(in);
    }
  }

  public static int readInt(DataInputStream in) throws IOException {
    int b = in.readByte();
    int result = (b & 0xFF) << 24;
    b = in.readByte();
    result |= (b & 0xFF) << 16;
    b = in.readByte();
    result |= (b & 0xFF) << 8;
    b = in.readByte();
    result |= b & 0xFF;
    return result;
  }

  public static int readIntLE(DataInputStream in) throws IOException {
    int b = in.readByte();
    int result = b & 0xFF;
    b = in.readByte();
    result |= (b & 0xFF) << 8;
    b = in.readByte();
    result |= (b & 0xFF) << 16;
    b = in.readByte();
    result |= (b & 0xFF) << 24;
    return result;
  }

  /**
   * Here b is a long, and masking with 0xFFL removes the sign bits that readByte's value carries,
   * so FF FF FF FF gives 4294967295.
   */
  public static long readUnsignedInt(DataInputStream in) throws IOException {
    long b = in.readByte();
    long result = (b & 0xFFL) << 24;
    b = in.readByte();
    result |= (b & 0xFFL) << 16;
    b = in.readByte();
    result |= (b & 0xFFL) << 8;
    b = in.readByte();
    result |= (b & 0xFFL);
    return result;
  }

  public static long readUnsignedIntLE(DataInputStream in) throws IOException {
    long b = in.readByte();
    long result = b & 0xFFL;
    b = in.readByte();
    result |= (b & 0xFFL) << 8;
    b = in.readByte();
    result |= (b & 0xFFL) << 16;
    b = in.readByte();
    result |= (b & 0xFFL) << 24;
    return result;
  }

  public static long readLong(DataInputStream in) throws IOException {
    long b = in.readByte();
    long result = (b & 0xFFL) << 56;
    b = in.readByte();
    result |= (b & 0xFFL) << 48;
    b = in.readByte();
    result |= (b & 0xFFL) << 40;
    b = in.readByte();
    result |= (b & 0xFFL) << 32;
    b = in.readByte();
    result |= (b & 0xFFL) << 24;
    b = in.readByte();
    result |= (b & 0xFFL) << 16;
    b = in.readByte();
    result |= (b & 0xFFL) << 8;
    b = in.readByte();
    result |= (b & 0xFFL);
    return result;
  }

  /**
   * The first byte read is the least significant one.
   */
  public static long readLongLE(DataInputStream in) throws IOException {
    long b = in.readByte();
    long result = (b & 0xFFL);
    b = in.readByte();
    result |= (b & 0xFFL) << 8;
    b = in.readByte();
    result |= (b & 0xFFL) << 16;
    b = in.readByte();
    result |= (b & 0xFFL) << 24;
    b = in.readByte();
    result |= (b & 0xFFL) << 32;
    b = in.readByte();
    result |= (b & 0xFFL) << 40;
    b = in.readByte();
    result |= (b & 0xFFL) << 48;
    b = in.readByte();
    result |= (b & 0xFFL) << 56;
    return result;
  }

  /**
   * The value is read as integer bits in the chosen order and then reinterpreted with
   * Float.intBitsToFloat.
   */
  public static float readFloat(DataInputStream in, boolean littleEndian) throws IOException {
    if (littleEndian) {
      return readFloatLE(in);
    } else {
      return readFloat(in);
    }
  }

  public static float readFloat(DataInputStream in) throws IOException {
    final int ib = readInt(in);
    return Float.intBitsToFloat(ib);
  }

  public static float readFloatLE(DataInputStream in) throws IOException {
    final int ib = readIntLE(in);
    return Float.intBitsToFloat(ib);
  }

  public static double readDouble(DataInputStream in, boolean littleEndian) throws IOException {
    if (littleEndian) {
      return readDoubleLE(in);
    } else {
      return readDouble(in);
    }
  }

  public static double readDouble(DataInputStream in) throws IOException {
    final long lb = readLong(in);
    return Double.longBitsToDouble(lb);
  }

  public static double readDoubleLE(DataInputStream in) throws IOException {
    final long lb = readLongLE(in);
    return Double.longBitsToDouble(lb);
  }

  /**
   * Little-endian counterpart of writeUnsignedInt: 0x01020304 is written as 04 03 02 01.
   */
  public static void writeUnsignedIntLE(DataOutputStream os, long nb) throws IOException {
    int b = (int) (nb & 0xFFL);
    os.writeByte(b);
    b = (int) ((nb >> 8) & 0xFFL);
    os.writeByte(b);
    b = (int) ((nb >> 16) & 0xFFL);
    os.writeByte(b);
    b = (int) ((nb >> 24) & 0xFFL);
    os.writeByte(b);
  }

}
