/*
 * Writes Data messages with one TransportStream into a byte array and reads them back with
 * another, checks which sends are accepted, and checks that a receiver whose pump is waiting does
 * not block a caller.
 */
package arc.io.reliable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.utils.BufferPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Data messages sent over one TransportStream and received by another.
 */
class TransportStreamTest {

	@Test
	void bufferedDataReadsOnlyItsOwnBytes() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		TransportStream out = new TransportStream(1, new ByteArrayInputStream(new byte[0]), wire);
		out.send(null, new Data(7, 1, 0, "0123456789".getBytes(), 0, 10));
		// The second message carries offset 10, right after the 10 bytes of the first.
		out.send(null, new Data(7, 1, 10, "abcdefghij".getBytes(), 0, 10));

		// Pooled buffers are larger than the messages.
		BufferPool bp = new BufferPool(64, 4);
		TransportStream in = new TransportStream(2, new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream());
		in.setBufferPool(bp);
		for (String expected : new String[] { "0123456789", "abcdefghij" }) {
			// Asking for fewer bytes than the message holds makes it buffered.
			Data d = in.nextData(null, 5, bp, null);
			// bufferLength is the message's own 10 bytes, so the read must not return the rest of
			// the larger pooled buffer.
			byte[] b = new byte[d.bufferLength()];
			d.read(b, 0, b.length);
			assertEquals(expected, new String(b));
			// Each message is discarded before the next one is read.
			d.discard();
		}
	}

	@Test
	void newerMessageStartsAtOffsetZero() throws Exception {
		TransportStream out = new TransportStream(1, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
		assertTrue(out.send(null, new Data(7, 1, 10, "0123456789".getBytes(), 0, 10)));
		// Both sends succeed: a message with a new second number may restart at offset zero after
		// the earlier one reached offset 10.
		assertTrue(out.send(null, new Data(7, 2, 0, "abcdefghij".getBytes(), 0, 10)));
	}

	@Test
	void receiverWaitingForAProducerLeavesItsLockFree() throws Exception {
		TransportReceiver r = new TransportReceiver();
		Thread pump = new Thread(r::receive);
		// As a daemon thread, the blocked pump cannot keep the JVM alive after the test.
		pump.setDaemon(true);
		pump.start();
		// The pause lets the pump start waiting before the call below.
		Thread.sleep(200);
		// The call has to return OFFSET_NONE within 5 s instead of blocking behind the waiting
		// pump.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(Transport.OFFSET_NONE, r.nextDataOffset(null, false)));
	}
}
