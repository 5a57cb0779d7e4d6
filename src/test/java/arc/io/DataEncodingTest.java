/*
 * Checks that values written by the static DataIo helpers and by a NetworkDataBuffer read back
 * unchanged. Each DataIo write goes into a caller's array and returns the offset just past what it
 * wrote, so the writes are chained through i, while the reads take explicit offsets. A
 * NetworkDataBuffer keeps its own position instead. Room is reserved with ensure before the puts,
 * the written bytes are copied out with copyOfRange and wrapped in a second buffer, and that
 * buffer must be read in the same order the values were put.
 */
package arc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * DataIo and NetworkDataBuffer round trips.
 */
class DataEncodingTest {

	@Test
	void dataIoRoundTrip() {
		byte[] b = new byte[128];
		// The layout from here is fixed: boolean at 0, short at 1, unsigned short at 3, int at 5,
		// unsigned int at 9, long at 13 and the ASCII string at 21, and the reads below hard-code
		// these offsets.
		int i = DataIo.writeBooleanAsByte(b, 0, true);
		i = DataIo.writeShort(b, i, (short) -12345);
		i = DataIo.writeUnsignedShort(b, i, 60000);
		i = DataIo.writeInt(b, i, -123456789);
		i = DataIo.writeUnsignedInt(b, i, 4000000000L);
		i = DataIo.writeLong(b, i, Long.MIN_VALUE + 7);
		i = DataIo.writeStringAscii(b, i, "ascii");
		int end = DataIo.writeStringUTF(b, i, "ünïcode");
		// The total is 39 bytes: 27 for the fixed-width values, 7 for the five ASCII characters
		// plus two, and 11 for the UTF string, whose ü and ï take two bytes each in UTF-8 (5 + 4 =
		// 9) plus two more.
		assertEquals(1 + 2 + 2 + 4 + 4 + 8 + 7 + 2 + 9, end);

		assertTrue(DataIo.readByteAsBoolean(b, 0));
		assertEquals(-12345, DataIo.readShort(b, 1));
		assertEquals(60000, DataIo.readUnsignedShort(b, 3));
		assertEquals(-123456789, DataIo.readInt(b, 5));
		assertEquals(4000000000L, DataIo.readUnsignedInt(b, 9));
		assertEquals(Long.MIN_VALUE + 7, DataIo.readLong(b, 13));
		assertEquals("ascii", DataIo.readStringAscii(b, 21));
		// i still holds the offset where the UTF string began, which is 28.
		assertEquals("ünïcode", DataIo.readStringUTF(b, i));
		// Writing null at 0 and stepping back two bytes from the returned end lands on the start
		// of the two-byte null form, which must read back as null.
		assertNull(DataIo.readStringUTF(b, DataIo.writeStringUTF(b, 0, (String) null) - 2));

		// Little-endian reads see the bytes the other way round.
		DataIo.writeIntLE(b, 0, 0x01020304);
		assertEquals(0x04030201, DataIo.readInt(b, 0));
		assertEquals(0x01020304, DataIo.readIntLE(b, 0));
		// A float travels as its int bit pattern, so writing the bits with writeInt lets readFloat
		// rebuild 2.5f exactly.
		DataIo.writeInt(b, 0, Float.floatToIntBits(2.5f));
		assertEquals(2.5f, DataIo.readFloat(b, 0));
	}

	@Test
	void networkDataBufferRoundTrip() throws Throwable {
		// The buffer starts with no capacity, and ensure(64) makes room before the fixed-width
		// puts and the two strings.
		NetworkDataBuffer w = new NetworkDataBuffer(0);
		w.ensure(64);
		w.putByte(-3);
		w.putUnsignedShort(65535);
		w.putInt(-7);
		w.putUnsignedInt(0xFFFFFFF0L);
		w.putLong(1234567890123L);
		w.putFloat(-0.75f);
		w.putDouble(Math.PI);
		w.put("hello");
		w.put((String) null);
		// Values on both sides of the 127/128 boundary, negatives and Long.MAX_VALUE exercise both
		// short and long encodings.
		long[] numbers = { 0, 1, 127, 128, -1, -200, 70000, -(1L << 40), Long.MAX_VALUE };
		for (long n : numbers) {
			// Room is reserved before each variable-length put: 9 bytes here and 10 for the highly
			// compressed form below.
			w.ensure(9);
			w.putCompressedLong(n);
		}
		for (long n : numbers) {
			w.ensure(10);
			w.putHighlyCompressedLong(n);
		}
		// "compress me " is 12 characters, so the repeat is 600 characters, and 1000 bytes are
		// reserved for it.
		w.ensure(1000);
		w.putCompressed("compress me ".repeat(50));
		int end = w.position();

		// copyOfRange takes only the written bytes, so the reader sees no spare capacity.
		NetworkDataBuffer r = new NetworkDataBuffer(w.copyOfRange(0, end));
		assertEquals(-3, r.getByte());
		assertEquals(65535, r.getUnsignedShort());
		assertEquals(-7, r.getInt());
		assertEquals(0xFFFFFFF0L, r.getUnsignedInt());
		assertEquals(1234567890123L, r.getLong());
		assertEquals(-0.75f, r.getFloat());
		assertEquals(Math.PI, r.getDouble());
		assertEquals("hello", r.getString());
		assertNull(r.getString());
		long[] back = new long[numbers.length];
		for (int i = 0; i < numbers.length; i++) back[i] = r.getCompressedLong();
		assertArrayEquals(numbers, back);
		for (int i = 0; i < numbers.length; i++) back[i] = r.getHighlyCompressedLong();
		assertArrayEquals(numbers, back);
		assertEquals("compress me ".repeat(50), r.getCompressedString());
		// The reader must stop exactly where the writer did, with no bytes left over and none read
		// twice.
		assertEquals(end, r.position());
	}

	@Test
	void emptyCompressedStringRoundTrip() throws Throwable {
		NetworkDataBuffer w = new NetworkDataBuffer(0);
		// No ensure is called here, so the empty string must be writable into a zero-capacity
		// buffer.
		w.putCompressed("");
		assertEquals("", new NetworkDataBuffer(w.copyOfRange(0, w.position())).getCompressedString());
	}
}
