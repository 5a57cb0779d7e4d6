/*
 * Round-trip tests for two binary message encodings. The packet form (send/next) carries a sized
 * packet, a compressed one and an unsized one. DIME (sendAsDIME/nextDIME) carries two sized
 * packets. Decoding must give back the packets in order, with their bytes unchanged.
 */
package arc.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import arc.message.InMessage;
import arc.message.OutMessage;
import arc.message.Packet;
import arc.streams.LongByteInputStream;
import arc.streams.UnsizedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

public class NetworkMessageTest {

	/**
	 * The index of each body matches its packet's place in message() and the expected type in
	 * check().
	 */
	private static final String[] BODIES = { "<args><a>1</a></args>", "compressed compressed compressed",
			"chunked body of unknown length" };

	private static OutMessage message() throws Throwable {
		OutMessage m = new OutMessage();
		m.add(new Packet(Packet.TYPE_MIME, "text/xml", new LongByteInputStream(BODIES[0].getBytes("UTF-8"))));
		// MODE_COMPRESS asks for this packet to be compressed; its body is repeated text.
		m.add(new Packet(Packet.TYPE_MIME, "text/plain", new LongByteInputStream(BODIES[1].getBytes("UTF-8")),
				Packet.MODE_COMPRESS));
		// Wrapping the body in UnsizedInputStream hides its length, so the encoder has to handle a
		// packet of unknown size.
		m.add(new Packet(Packet.TYPE_MIME, "application/octet-stream",
				new UnsizedInputStream(new ByteArrayInputStream(BODIES[2].getBytes("UTF-8")))));
		return m;
	}

	private static void check(InMessage in) throws Throwable {
		String[] types = { "text/xml", "text/plain", "application/octet-stream" };
		for (int i = 0; i < BODIES.length; i++) {
			Packet p = in.next();
			assertEquals(types[i], p.type());
			assertEquals(BODIES[i], new String(p.stream().readAllBytes(), "UTF-8"));
		}
		// After the three packets the message must report that nothing is left.
		assertFalse(in.hasNext());
	}

	@Test
	public void packetizedRoundTrip() throws Throwable {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Network.send(bos, message());
		check(Network.next(new ByteArrayInputStream(bos.toByteArray())));
	}

	@Test
	public void dimeRoundTrip() throws Throwable {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutMessage m = new OutMessage();
		m.add(new Packet(Packet.TYPE_MIME, "text/xml", new LongByteInputStream(BODIES[0].getBytes("UTF-8"))));
		m.add(new Packet(Packet.TYPE_MIME, "text/plain", new LongByteInputStream(BODIES[1].getBytes("UTF-8"))));
		// The DIME case checks only bodies and count, not types.
		Network.sendAsDIME(new DataOutputStream(bos), m);
		InMessage in = Network.nextDIME(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		for (int i = 0; i < 2; i++) {
			Packet p = in.next();
			assertEquals(BODIES[i], new String(p.stream().readAllBytes(), "UTF-8"));
		}
		assertFalse(in.hasNext());
	}
}
