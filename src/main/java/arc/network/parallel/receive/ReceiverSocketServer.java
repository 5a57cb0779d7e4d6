package arc.network.parallel.receive;

import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.packet.NetworkPacketProcessor;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * A ReceiverServer on a (plain or TLS) server socket. Every accepted connection, control or data,
 * is served by a packet processor in its own thread: it answers open and close requests and
 * acknowledges data packets.
 */
public class ReceiverSocketServer extends ReceiverServer implements Runnable {

	private NetworkConfiguration _cfg;
	private NetworkPacketReceiver _r;
	private ServerSocket _ss;

	/**
	 * @param ia
	 *            The address to bind to, or null for all.
	 * @param backlog
	 *            The listen backlog, or -1 for the default.
	 * @param sslCtx
	 *            The TLS context, or null for plain sockets.
	 */
	public ReceiverSocketServer(InetAddress ia, int port, int backlog, SSLContext sslCtx,
			NetworkConfiguration cfg, NetworkPacketReceiver r) throws IOException {
		_cfg = cfg;
		_r = r;
		if (sslCtx == null) {
			_ss = new ServerSocket(port, backlog, ia);
		} else {
			_ss = sslCtx.getServerSocketFactory().createServerSocket(port, backlog, ia);
		}
		// Accepting starts before the constructor returns. The name carries the bound port, which
		// is the real one when port 0 was asked for.
		Thread t = new Thread(this, "Network packet receiver server: " + _ss.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		// Never exits: each accept failure is printed and accepting goes on. The daemon flag lets
		// the JVM exit under it.
		while (true) {
			try {
				Socket s = _ss.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				}, "Network packet receiver: " + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private void serve(Socket s) {
		try {
			// Nagle off, so small replies and acknowledgements go out at once instead of waiting
			// for more data.
			s.setTcpNoDelay(true);
			// Each connection gets its own buffer pool, sized from the configuration.
			NetworkPacketProcessor npp = new NetworkPacketProcessor(
					new DataBufferPool(_cfg.bufferSize(), _cfg.maxNbBuffers()));
			// Clients send no acks to the server, so there is no sender of acks here.
			npp.process(new BufferedInputStream(s.getInputStream()), new BufferedOutputStream(s.getOutputStream()),
					null, _r);
		} catch (Throwable t) {
			// The processor runs until the client closes the connection.
		} finally {
			// Closed however processing ended; errors from close are ignored.
			try {
				s.close();
			} catch (Throwable t) {
			}
		}
	}
}
