/*
 * Tests the parallel transfer layer. A small file tree sent over loopback on several channels must
 * arrive byte for byte. The transmit queue must wake a producer that is blocked on a full queue. A
 * channel sender must report its send error to its monitor exactly once.
 */
package arc.network.parallel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import arc.network.parallel.channel.NetworkChannel;
import arc.network.parallel.channel.NetworkChannelMonitor;
import arc.network.parallel.channel.NetworkChannelReceiver;
import arc.network.parallel.channel.NetworkChannelSender;
import arc.network.parallel.file.FileNetworkPacketReceiver;
import arc.network.parallel.file.FileTransmitter;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.queue.TransmitQueue;
import arc.network.parallel.transmit.Transmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ParallelTransferTest {

	/**
	 * Collects regular files as paths relative to root, sorted, so that two trees can be compared
	 * whatever order the walk visits them in.
	 */
	private static List<Path> files(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(Files::isRegularFile).map(root::relativize).sorted().collect(Collectors.toList());
		}
	}

	@Test
	public void treeArrivesIntact(@TempDir Path src, @TempDir Path dst) throws Throwable {
		// The fixed seed makes the contents repeatable. The sizes cover an empty file, one byte,
		// exactly one 65536-byte buffer, and 200001 bytes, which is three full buffers plus 3393
		// bytes. Even indexes go under a/b and odd ones under c, so the tree has nested
		// directories.
		Random r = new Random(7);
		int[] sizes = { 0, 1, 65536, 200001, 5000 };
		for (int i = 0; i < sizes.length; i++) {
			Path f = src.resolve(i % 2 == 0 ? "a/b" : "c").resolve("f" + i + ".bin");
			Files.createDirectories(f.getParent());
			byte[] b = new byte[sizes[i]];
			r.nextBytes(b);
			Files.write(f, b);
		}
		NetworkConfiguration cfg = new NetworkConfiguration();
		cfg.setBufferSize(65536);
		cfg.setNumberOfChannels(3);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Finds a free port by binding it and closing again; the server then binds the same port.
		int port;
		try (ServerSocket ss = new ServerSocket(0, 1, lo)) {
			port = ss.getLocalPort();
		}
		// The server has no stop: it serves until the JVM exits.
		ParallelNetworkTransport.initializeAsServer(lo, port, cfg,
				new FileNetworkPacketReceiver(dst.toFile()));
		try {
			ParallelNetworkTransport.initializeAsClient(new SocketNetworkConnector(false), cfg, null);
			Transmitter t = ParallelNetworkTransport.transmitter(new HostAndPort("127.0.0.1", port));
			FileTransmitter ft = new FileTransmitter(t, 2);
			// Stops the test if the transfer hangs rather than letting it block forever.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				ft.transmit(src);
				ft.waitToComplete();
				ft.terminate();
				// Waiting again after terminate() returns at once.
				ft.waitToComplete();
			});
			// All five files are counted, including the empty one.
			assertEquals(sizes.length, ft.totalNumberTransmitted());
			assertEquals(files(src), files(dst));
			for (Path p : files(src)) {
				assertArrayEquals(Files.readAllBytes(src.resolve(p)), Files.readAllBytes(dst.resolve(p)), p.toString());
			}
		} finally {
			// The client is shut down even when an assertion fails.
			ParallelNetworkTransport.terminateClient();
		}
	}

	@Test
	public void blockedProducerWakesWhenQueueEmpties() throws Throwable {
		// Capacity 1: once a is queued the queue is full, so the producer's transmit(b) blocks.
		TransmitQueue q = new TransmitQueue(1);
		NetworkPacket a = new NetworkPacket(1, 0, 1, 0, new byte[0], null);
		NetworkPacket b = new NetworkPacket(1, 1, 1, 0, new byte[0], null);
		q.transmit(a);
		Thread producer = new Thread(() -> q.transmit(b));
		// A daemon thread cannot keep the JVM alive if it stays blocked.
		producer.setDaemon(true);
		producer.start();
		// Waits until the producer is actually blocked; otherwise the test could pass without ever
		// exercising the wake-up.
		while (producer.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				// Taking a frees a slot, which lets b in; both come out in the order they went in.
				assertSame(a, q.next());
				assertSame(b, q.next());
			});
		} finally {
			q.terminate();
		}
	}

	@Test
	public void senderReportsItsError() throws Throwable {
		IOException failure = new IOException("send failed");
		List<Throwable> reported = new ArrayList<Throwable>();
		NetworkChannelMonitor m = new NetworkChannelMonitor() {
			@Override
			public void terminated(NetworkChannelSender ts, Throwable error) {
				reported.add(error);
			}

			@Override
			public void terminated(NetworkChannelReceiver tr, Throwable error) {
			}
		};
		// Both opening and sending throw the same exception object, so whichever the sender
		// reaches, the same error should be reported.
		NetworkChannel c = new NetworkChannel() {
			@Override
			protected NetworkConnection open() throws IOException {
				throw failure;
			}

			@Override
			public void send(NetworkPacket p) throws IOException {
				throw failure;
			}
		};
		TransmitQueue q = new TransmitQueue(4);
		q.transmit(new NetworkPacket(1, 0, 1, 0, new byte[0], null));
		// run() is called on the test thread and returns after the failure. The monitor must have
		// received exactly one report, holding that same exception.
		new NetworkChannelSender(m, q, c).run();
		assertEquals(1, reported.size());
		assertSame(failure, reported.get(0));
	}
}
