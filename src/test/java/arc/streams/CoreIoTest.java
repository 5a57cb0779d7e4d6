/*
 * Writes one fixed sequence of values through CoreOutput and reads it back through CoreInput. It
 * does this once with in-memory buffers and once with streams over a byte array. read must mirror
 * write call for call, since each read takes the next value in order. Both tests append bytes 1 to
 * 7 after the values. read then uses that raw tail for readFully, skip and partial readFully, and
 * each test finally checks what happens past the end.
 */
package arc.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * CoreOutputBuffer/CoreInputBuffer and CoreOutputStream/CoreInputStream round trips.
 */
class CoreIoTest {

	/**
	 * Much longer than the other strings, so writeAscii and writeUTF are tested well beyond a few
	 * characters.
	 */
	private static final String LONG = "x".repeat(511);

	private static void write(CoreOutput out) throws IOException {
		out.writeBoolean(true);
		out.writeByte((byte) -5);
		// 250 is above Byte.MAX_VALUE (127), so it fits only as an unsigned byte; likewise 65000
		// exceeds Short.MAX_VALUE (32767).
		out.writeUnsignedByte(250);
		out.writeShort((short) -300);
		out.writeUnsignedShort(65000);
		out.writeInt(-70000);
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), so it fits only as an unsigned int
		// and is read back as a long.
		out.writeUnsignedInt(3000000000L);
		out.writeLong(-1L << 40);
		out.writeFloat(-1.25e-3f);
		out.writeFixedPoint32(-2.25f);
		out.writeUnsignedFixedPoint32(40000.5f);
		out.writeFixedPoint16(-1.5f);
		out.writeAscii("ascii");
		out.writeUTF("ütf");
		out.writeAscii(LONG);
		out.writeUTF(LONG);
	}

	private static void read(CoreInput in) throws IOException {
		assertTrue(in.readBoolean());
		assertEquals(-5, in.readByte());
		assertEquals(250, in.readUnsignedByte());
		assertEquals(-300, in.readShort());
		assertEquals(65000, in.readUnsignedShort());
		assertEquals(-70000, in.readInt());
		assertEquals(3000000000L, in.readUnsignedInt());
		assertEquals(-1L << 40, in.readLong());
		assertEquals(-1.25e-3f, in.readFloat());
		assertEquals(-2.25f, in.readFixedPoint32());
		assertEquals(40000.5f, in.readUnsignedFixedPoint32());
		assertEquals(-1.5f, in.readFixedPoint16());
		assertEquals("ascii", in.readAscii());
		assertEquals("ütf", in.readUTF());
		assertEquals(LONG, in.readAscii());
		assertEquals(LONG, in.readUTF());
		// Worked trace over the tail 1..7: readFully takes 1,2,3 and skip(2) passes 4,5.
		// readFully(b,1,2) then puts 6,7 into b[1] and b[2] while b[0] keeps 1, giving {1,6,7}.
		byte[] b = new byte[3];
		in.readFully(b);
		assertArrayEquals(new byte[] { 1, 2, 3 }, b);
		assertEquals(2, in.skip(2));
		in.readFully(b, 1, 2);
		assertArrayEquals(new byte[] { 1, 6, 7 }, b);
	}

	@Test
	void buffers() throws IOException {
		CoreOutputBuffer out = new CoreOutputBuffer(2048);
		write(out);
		for (byte i = 1; i <= 7; i++) out.writeByte(i);
		// The input covers exactly the written bytes, from offset 0 up to dataLength().
		CoreInputBuffer in = new CoreInputBuffer(out.data(), 0, out.dataLength());
		read(in);
		// Past the end of the data.
		assertEquals(0, in.skip(5));
		// The buffer reports reading past its end with ExBufferUnderflow, whereas the stream
		// version below gives EOFException.
		assertThrows(ExBufferUnderflow.class, () -> in.readFully(new byte[1]));
	}

	@Test
	void streams() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		CoreOutputStream out = new CoreOutputStream(bo);
		write(out);
		for (byte i = 1; i <= 7; i++) out.writeByte(i);
		// Closed before the bytes are taken, so the array holds the finished output.
		out.close();
		CoreInputStream in = new CoreInputStream(new LongByteInputStream(bo.toByteArray()));
		read(in);
		assertThrows(EOFException.class, () -> in.readInt());
	}
}
