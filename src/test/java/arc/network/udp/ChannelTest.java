/*
 * Tests the UDP channel layer. Bytes written to an output channel must reach the input channel's
 * stream, even after either side is stopped and restarted. A receiver whose every receive times
 * out must end up holding a single pool buffer and must record the timeout as the channel's error.
 */
package arc.network.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.utils.BufferPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class ChannelTest {

	/**
	 * Finds a free port by binding to it and closing again.
	 */
	private static int freeUdpPort() throws Throwable {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/**
	 * Writes 3000 seeded random bytes and reads until all have arrived. A single read may return
	 * fewer bytes than asked for.
	 */
	private static void carry(OutputChannel oc, InputStream in, int seed) throws Throwable {
		byte[] data = new byte[3000];
		new Random(seed).nextBytes(data);
		OutputStream os = oc.output();
		os.write(data);
		os.flush();
		byte[] got = new byte[data.length];
		for (int off = 0; off < got.length;) {
			off += in.read(got, off, got.length - off);
		}
		assertArrayEquals(data, got, "carry " + seed);
	}

	@Test
	public void outputToInputAndRestart() throws Throwable {
		ChannelDescriptor cd = new ChannelDescriptor("test-" + System.nanoTime(), InetAddress.getByName("127.0.0.1"),
				freeUdpPort());
		InputChannel ic = InputChannel.create(cd, 1024, 100, 0);
		OutputChannel oc = OutputChannel.create(cd, 1024);
		try {
			assertTrue(ic.start());
			assertTrue(oc.start());
			InputStream in = ic.connect();
			carry(oc, in, 1);
			// Restarting the output side must keep working with the same input stream.
			assertTrue(oc.stop());
			assertTrue(oc.start());
			carry(oc, in, 2);
			// After the input side restarts, a new stream is taken from connect().
			assertTrue(ic.stop());
			assertTrue(ic.start());
			carry(oc, ic.connect(), 3);
			// 3 carries × 3000 bytes = 9000, so the statistics are not reset by stop and start.
			assertEquals(9000, ic.statistics().length());
		} finally {
			ic.destroy();
			oc.destroy();
		}
	}

	@Test
	public void receiveErrorsReturnTheirBuffer() throws Throwable {
		// An identity set counts distinct buffer objects, whatever their equals method does.
		Set<BufferPool.Buffer> handedOut = Collections.newSetFromMap(new IdentityHashMap<>());
		BufferPool bp = new BufferPool(512, 4) {
			@Override
			public Buffer get(int size) {
				Buffer b = super.get(size);
				synchronized (handedOut) {
					handedOut.add(b);
				}
				return b;
			}
		};
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		// Nothing sends to this socket, so with a 10 ms timeout each receive fails quickly, about
		// twenty times in 200 ms.
		s.setSoTimeout(10);
		InputChannel ic = new InputChannel(new ChannelDescriptor(null, s.getLocalAddress(), s.getLocalPort()), 512,
				4, 0);
		ChannelReceiver cr = new ChannelReceiver(ic, s, bp, 512, new ChannelMultiConsumer());
		Thread t = new Thread(cr);
		t.start();
		// Every receive times out.
		Thread.sleep(200);
		cr.abort();
		t.join(2000);
		s.close();
		// Over all those timeouts only one distinct buffer is expected. That holds only if each
		// failed receive gives its buffer back and the pool hands out the same one again.
		assertEquals(1, handedOut.size());
		assertTrue(ic.statistics().error() instanceof java.net.SocketTimeoutException);
	}
}
