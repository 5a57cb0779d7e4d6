/*
 * Encodes and decodes primitives, strings and byte arrays directly in caller-supplied byte arrays
 * at an explicit index. Every write method stores its bytes starting at bidx and returns the index
 * just past them, so calls chain by passing each result to the next call. Read methods take the
 * index but return only the value, so the caller advances by the SIZE_OF_ constants or by a
 * string's own length. Multi-byte values come in big-endian and little-endian (LE) forms, and
 * strings carry a two-byte big-endian length prefix. Nothing checks bounds beforehand, so a buffer
 * that is too short makes the array access or copy throw.
 */
package arc.io;

import java.nio.charset.Charset;

public class DataIo {
  /**
   * Charset used for every UTF string conversion in this class; it is resolved once by name.
   */
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  public static final byte TRUE_BYTE = (byte) 0x01;

  public static final byte FALSE_BYTE = (byte) 0x00;

  /**
   * Marker for a null Boolean, distinct from TRUE_BYTE and FALSE_BYTE, so readByteAsBooleanObject
   * can tell the three states apart.
   */
  public static final byte NULL_BYTE = (byte) 0x0f;

  public static final int SIZE_OF_BYTE = 1;

  public static final int SIZE_OF_BOOLEAN = 1;

  public static final int SIZE_OF_INT = 4;

  public static final int SIZE_OF_LONG = 8;

  public static int writeBooleanAsByte(byte[] buffer, int bidx, boolean value) {
    buffer[bidx++] = value ? TRUE_BYTE : FALSE_BYTE;
    return bidx;
  }

  public static int writeBooleanObjectAsByte(byte[] buffer, int bidx, Boolean value) {
    buffer[bidx++] = (value == null) ? NULL_BYTE : (value ? TRUE_BYTE : FALSE_BYTE);
    return bidx;
  }

  /**
   * Only the exact value 0x01 counts as true, so FALSE_BYTE, NULL_BYTE and any other byte all read
   * as false.
   */
  public static boolean readByteAsBoolean(byte[] buffer, int bidx) {
    return buffer[bidx] == 0x01;
  }

  /**
   * Inverse of writeBooleanObjectAsByte: NULL_BYTE yields null, 0x01 yields TRUE and every other
   * byte yields FALSE.
   */
  public static Boolean readByteAsBooleanObject(byte[] buffer, int bidx) {
    if (buffer[bidx] == NULL_BYTE) return null;
    return buffer[bidx] == 0x01;
  }

  public static int writeByte(byte[] buffer, int bidx, byte b) {
    buffer[bidx++] = b;
    return bidx;
  }

  /**
   * Keeps only the low 8 bits of the int, so 300 (0x12C) is stored as 0x2C, which is 44.
   */
  public static int writeIntegerAsByte(byte[] buffer, int bidx, int b) {
    buffer[bidx++] = (byte) b;
    return bidx;
  }

  public static byte readByte(byte[] buffer, int bidx) {
    return buffer[bidx];
  }

  public static int writeUnsignedByte(byte[] buffer, int bidx, int b) {
    buffer[bidx++] = (byte) (b & 0xFF);
    return bidx;
  }

  /**
   * Masking with 0xFF undoes sign extension, so the stored byte 0xFF reads back as 255 rather than
   * -1.
   */
  public static int readUnsignedByte(byte[] buffer, int bidx) {
    return buffer[bidx] & 0xFF;
  }

  /**
   * Gives the same result as masking with 0xFF by adding 256 to negative values: -1 becomes 255
   * and -128 becomes 128.
   */
  public static int readUnsignedByte(byte value) {
    int b = value;
    if (b < 0) b += 0x100;
    return b;
  }

  /**
   * Big-endian, high byte first: for 0x1234 the buffer receives 0x12 and then 0x34.
   */
  public static int writeShort(byte[] buffer, int bidx, short nb) {
    byte b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  /**
   * Little-endian counterpart of writeShort: 0x1234 is stored as 0x34 and then 0x12.
   */
  public static int writeShortLE(byte[] buffer, int bidx, short nb) {
    byte b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  /**
   * Each byte is masked before shifting so its sign bit does not spread. The final cast restores
   * the sign, so bytes 0xFF 0xFE give -2.
   */
  public static short readShort(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    int result = (b & 0xFF) << 8;
    b = buffer[bidx];
    result |= b & 0xFF;
    return (short) result;
  }

  public static short readShortLE(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    int result = b & 0xFF;
    b = buffer[bidx];
    result |= (b & 0xFF) << 8;
    return (short) result;
  }

  /**
   * Writes the low 16 bits big-endian, so upper bits are dropped: 65536 is stored as 0x00 0x00.
   */
  public static int writeUnsignedShort(byte[] buffer, int bidx, int nb) {
    byte b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  /**
   * Unlike readShort, the result is not cast to short, so it stays in 0..65535: bytes 0xFF 0xFE
   * give 65534.
   */
  public static int readUnsignedShort(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    int result = (b & 0xFF) << 8;
    b = buffer[bidx];
    result |= b & 0xFF;
    return result;
  }

  public static int readUnsignedShortLE(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    int result = b & 0xFF;
    b = buffer[bidx];
    result |= (b & 0xFF) << 8;
    return result;
  }

  /**
   * Takes a long but writes only its low 32 bits, big-endian, which are the same bytes
   * writeUnsignedInt produces.
   */
  public static int writeInt(byte[] buffer, int bidx, long nb) {
    byte b = (byte) ((nb >> 24) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 16) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  public static int writeIntLE(byte[] buffer, int bidx, long nb) {
    byte b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 16) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 24) & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  /**
   * The top byte's sign bit lands in bit 31, so bytes FF FF FF FF give -1.
   */
  public static int readInt(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    int result = (b & 0xFF) << 24;
    b = buffer[bidx++];
    result |= (b & 0xFF) << 16;
    b = buffer[bidx++];
    result |= (b & 0xFF) << 8;
    b = buffer[bidx];
    result |= b & 0xFF;
    return result;
  }

  public static int readIntLE(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    int result = b & 0xFF;
    b = buffer[bidx++];
    result |= (b & 0xFF) << 8;
    b = buffer[bidx++];
    result |= (b & 0xFF) << 16;
    b = buffer[bidx];
    result |= (b & 0xFF) << 24;
    return result;
  }

  /**
   * The shifts are done on long values, so the top byte cannot make the result negative. Bytes FF
   * FF FF FF, least significant first, give 4294967295.
   */
  public static long readUnsignedIntLE(byte[] buffer, int bidx) {
    long result = 0;
    byte b = buffer[bidx++];
    result = b & 0xFF;
    b = buffer[bidx++];
    result |= (long) (b & 0xFF) << 8;
    b = buffer[bidx++];
    result |= (long) (b & 0xFF) << 16;
    b = buffer[bidx];
    result |= (long) (b & 0xFF) << 24;
    return result;
  }

  public static int writeUnsignedInt(byte[] buffer, int bidx, long nb) {
    byte b = (byte) ((nb >> 24) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 16) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  /**
   * Masking with 0xFFL widens each byte to long before the shift, so the result is a non-negative
   * value in 0..4294967295.
   */
  public static long readUnsignedInt(byte[] data, int bidx) {
    int b = data[bidx++];
    long result = (b & 0xFFL) << 24;
    b = data[bidx++];
    result |= (b & 0xFFL) << 16;
    b = data[bidx++];
    result |= (b & 0xFFL) << 8;
    b = data[bidx];
    result |= (b & 0xFFL);
    return result;
  }

  /**
   * Stores eight bytes, most significant first; readLong reverses this.
   */
  public static int writeLong(byte[] buffer, int bidx, long nb) {
    byte b = (byte) ((nb >> 56) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 48) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 40) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 32) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 24) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 16) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) (nb & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  public static int writeLongLE(byte[] buffer, int bidx, long nb) {
    byte b = (byte) ((nb) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 8) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 16) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 24) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 32) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 40) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 48) & 0xFF);
    buffer[bidx++] = b;
    b = (byte) ((nb >> 56) & 0xFF);
    buffer[bidx++] = b;
    return bidx;
  }

  public static long readLong(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    long result = (b & 0xFFL) << 56;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 48;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 40;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 32;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 24;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 16;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 8;
    b = buffer[bidx];
    result |= (b & 0xFFL);
    return result;
  }

  public static long readLongLE(byte[] buffer, int bidx) {
    int b = buffer[bidx++];
    // The compound &= masks b in place to 0..255 before it widens into result, so the low byte
    // brings no sign bits.
    long result = b &= 0xFFL;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 8;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 16;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 24;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 32;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 40;
    b = buffer[bidx++];
    result |= (b & 0xFFL) << 48;
    b = buffer[bidx];
    result |= (b & 0xFFL) << 56;
    return result;
  }

  /**
   * Writes a two-byte big-endian length and then one byte per char. Each char is cast to byte, so
   * only its low 8 bits are kept. For "abc" at index 0 the method returns 5.
   */
  public static int writeStringAscii(byte[] buffer, int bidx, String s) {
    // first write the string length as a short
    DataIo.writeShort(buffer, bidx, (short) s.length());
    // The index that writeShort returns is ignored here, so the two length bytes are stepped over
    // by hand.
    bidx += SIZE_OF_BYTE * 2;
    for (int i = 0; i < s.length(); i++) {
      // ascii char is 7bit
      buffer[bidx++] = (byte) s.charAt(i);
    }
    return bidx;
  }

  /**
   * Reads the two-byte prefix as a signed short and does not advance; the characters start at bidx
   * + 2.
   */
  public static int stringLengthAscii(byte[] buffer, int bidx) {
    return DataIo.readShort(buffer, bidx);
  }

  public static String readStringAscii(byte[] buffer, int bidx) {
    // first read the string length as a short
    int len = stringLengthAscii(buffer, bidx);
    bidx += SIZE_OF_BYTE * 2;
    return readRawStringAscii(buffer, bidx, len);
  }

  /**
   * Reads len bytes with no length prefix and widens each byte to a char.
   */
  public static String readRawStringAscii(byte[] buffer, int bidx, int len) {
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      // chars in Java are 16-bit by default
      chars[i] = (char) buffer[bidx++];
    }
    return new String(chars);
  }

  /**
   * The string is encoded to UTF-8 first, so the prefix holds the byte count, not the char count.
   * For "é" the prefix is 2, two payload bytes follow, and the method returns bidx + 4.
   */
  public static int writeStringUTF(byte[] buffer, int bidx, String s) {
    if (s == null) {
      // a length of -1 marks a null string
      DataIo.writeShort(buffer, bidx, (short) -1);
      bidx += SIZE_OF_BYTE * 2;
      return bidx;
    }

    final byte[] utfBytes = getUTFBytes(s);
    // first write the string length as a short
    DataIo.writeShort(buffer, bidx, (short) utfBytes.length);
    bidx += SIZE_OF_BYTE * 2;
    System.arraycopy(utfBytes, 0, buffer, bidx, utfBytes.length);
    bidx += utfBytes.length;
    return bidx;
  }

  /**
   * Uses the same layout as the String overload, but copies the caller's already encoded bytes as
   * they are.
   */
  public static int writeStringUTF(byte[] buffer, int bidx, byte[] utfBytes) {
    if (utfBytes == null) {
      // a length of -1 marks a null string
      DataIo.writeShort(buffer, bidx, (short) -1);
      bidx += SIZE_OF_BYTE * 2;
      return bidx;
    }

    // first write the string length as a short
    DataIo.writeShort(buffer, bidx, (short) utfBytes.length);
    bidx += SIZE_OF_BYTE * 2;
    System.arraycopy(utfBytes, 0, buffer, bidx, utfBytes.length);
    bidx += utfBytes.length;
    return bidx;
  }

  public static int stringLengthUTF(byte[] buffer, int bidx) {
    return DataIo.readShort(buffer, bidx);
  }

  /**
   * A prefix of -1, which writeStringUTF writes for null, returns null; any other prefix value is
   * the number of bytes to decode as UTF-8. The caller must advance by 2 plus that prefix value.
   */
  public static String readStringUTF(byte[] buffer, int bidx) {
    // first read the string length as a short
    final int len = stringLengthUTF(buffer, bidx);
    bidx += SIZE_OF_BYTE * 2;
    if (len == -1) return null;
    final String str = new String(buffer, bidx, len, UTF_8);
    bidx += len;
    return str;
  }

  /**
   * Decodes len bytes starting at bidx, with no length prefix.
   */
  public static String readStringUTF(byte[] buffer, int bidx, int len) {
    final String str = new String(buffer, bidx, len, UTF_8);
    bidx += len;
    return str;
  }

  /**
   * Returns the UTF-8 byte count that writeStringUTF puts in the prefix; the full record takes
   * this plus 2 bytes.
   */
  public static int stringLengthUTF(String s) {
    return getUTFBytes(s).length;
  }

  private static byte[] getUTFBytes(String s) {
    return s.getBytes(UTF_8);
  }

  /**
   * Reinterprets the four big-endian bytes as IEEE 754 bits rather than converting a numeric
   * value.
   */
  public static float readFloat(byte[] buffer, int bidx) {
    final int ib = readInt(buffer, bidx);
    return Float.intBitsToFloat(ib);
  }

  public static float readFloatLE(byte[] buffer, int bidx) {
    final int ib = readIntLE(buffer, bidx);
    return Float.intBitsToFloat(ib);
  }

  public static double readDouble(byte[] buffer, int bidx) {
    final long lb = readLong(buffer, bidx);
    return Double.longBitsToDouble(lb);
  }

  public static double readDoubleLE(byte[] buffer, int bidx) {
    final long lb = readLongLE(buffer, bidx);
    return Double.longBitsToDouble(lb);
  }

  /**
   * Unpacks all 8 bits of one byte, least significant bit first.
   */
  public static boolean[] readByteAsBooleanArray(byte b) {
    return readByteAsBooleanArray(new byte[] { b }, 0, 8);
  }

  public static boolean[] readByteAsBooleanArray(byte[] bytes) {
    return readByteAsBooleanArray(bytes, 0, bytes.length * 8);
  }

  public static boolean[] readByteAsBooleanArray(byte b, int offset, int length) {
    return readByteAsBooleanArray(new byte[] { b }, offset, length);
  }

  /**
   * Treats the bytes as one bit stream, starting with bit 0 of bytes[0], and copies bits offset
   * through offset + length - 1 into the result. For 0x05 with offset 0 and length 4 the result is
   * true, false, true, false. Result slots past the last input bit stay false, and a null array
   * gives null.
   */
  public static boolean[] readByteAsBooleanArray(byte[] bytes, int offset, int length) {
    if (bytes == null) return null;
    int i = 0;
    int j = 0;

    final boolean[] bools = new boolean[length];
    for (byte b : bytes) {
      // The mask takes the values 0x01, 0x02 and so on up to 0x80, and the loop ends when it
      // shifts to 0x100 after eight bits.
      for (int mask = 0x01; mask != 0x100; mask <<= 1) {
        if (i >= offset && i <= offset + (length - 1)) {
          bools[j] = (b & mask) != 0;
          j++;
        }
        i++;
      }
    }
    return bools;
  }

  /**
   * Fills all of data from buffer starting at bidx; no index is returned, so the caller advances
   * by data.length.
   */
  public static void readByteArray(byte[] buffer, int bidx, byte[] data) {
    System.arraycopy(buffer, bidx, data, 0, data.length);
  }

  public static void readByteArray(byte[] buffer, int bidx, byte[] data, int off, int length) {
    System.arraycopy(buffer, bidx, data, off, length);
  }

  /**
   * Copies all of data into buffer and returns bidx + data.length.
   */
  public static int writeByteArray(byte[] buffer, int bidx, byte[] data) {
    return writeByteArray(buffer, bidx, data, 0, data.length);
  }

  public static int writeByteArray(byte[] buffer, int bidx, byte[] data, int off, int length) {
    System.arraycopy(data, off, buffer, bidx, length);
    return bidx + length;
  }
}
