/*
 * Wraps a connected socket, plain or TLS, in a MonitoredSocket and builds buffered streams over
 * it. Reads go through a 64 KiB buffer. Writes go through a 64 KiB buffer that sits on a
 * progress-monitored stream, so a progress monitor sees bytes only as the buffer passes them on.
 * Timeouts and buffer sizes are set on the underlying socket, and each setter returns the previous
 * value.
 */
package arc.network.transport.tcp;

import arc.network.MonitoredSocket;
import arc.network.transport.NetworkConnection;
import arc.streams.ProgressMonitoredOutputStream;
import arc.utils.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connection over a TCP socket, plain or TLS.
 */
public class TcpNetworkConnection implements NetworkConnection {

	/**
	 * The size of the input and output buffers.
	 */
	private static final int BUFFER_SIZE = 65536;

	private MonitoredSocket _ms;
	private InputStream _in;
	private ProgressMonitoredOutputStream _out;
	private OutputStream _bout;
	/**
	 * Starts as the socket's SO_TIMEOUT at construction, so the first setWaitTimeout returns that
	 * value even if it was never set through this class.
	 */
	private int _waitTimeout;

	public TcpNetworkConnection(Socket s, String[] protocols) throws Throwable {
		_ms = new MonitoredSocket(s, protocols);
		_in = new BufferedInputStream(_ms.in(), BUFFER_SIZE);
		_out = new ProgressMonitoredOutputStream(_ms.out());
		// Order matters: the buffer sits above the progress stream, so monitored bytes arrive in
		// chunks of up to 65536 or when the buffer is flushed.
		_bout = new BufferedOutputStream(_out, BUFFER_SIZE);
		_waitTimeout = s.getSoTimeout();
	}

	@Override
	public InputStream input() throws Throwable {
		return (_in);
	}

	/**
	 * The same buffered stream is returned each time, so nothing written and not yet flushed is
	 * lost between calls; the expected size is not needed over TCP.
	 */
	@Override
	public OutputStream output(long expectedSize) throws Throwable {
		return (_bout);
	}

	@Override
	public void close() throws Throwable {
		_ms.close();
	}

	@Override
	public InetAddress otherPartyAddress() {
		return (_ms.inetAddress());
	}

	@Override
	public int setWaitTimeout(int ms) throws Throwable {
		// Returns the value last set here rather than asking the socket. For example, with
		// SO_TIMEOUT 0 at construction, setWaitTimeout(5000) returns 0 and a later call returns
		// 5000.
		int prev = _waitTimeout;
		_waitTimeout = ms;
		_ms.setWaitTimeout(ms);
		_ms.waitingForRequest();
		return (prev);
	}

	@Override
	public int setSendBufferSize(int size) throws Throwable {
		Socket s = _ms.socket();
		// The previous size is read before the new one is set; the socket treats the new size as a
		// hint, so sendBufferSize may later report a different value.
		int prev = s.getSendBufferSize();
		s.setSendBufferSize(size);
		return (prev);
	}

	@Override
	public int setRecvBufferSize(int size) throws Throwable {
		Socket s = _ms.socket();
		int prev = s.getReceiveBufferSize();
		s.setReceiveBufferSize(size);
		return (prev);
	}

	@Override
	public int sendBufferSize() throws Throwable {
		return (_ms.socket().getSendBufferSize());
	}

	@Override
	public int recvBufferSize() throws Throwable {
		return (_ms.socket().getReceiveBufferSize());
	}

	@Override
	public void setOutputProgressMonitor(ProgressMonitor pm, long length, boolean autoMark) {
		_out.setMonitor(pm, length, autoMark);
	}

	@Override
	public void clearOutputProgressMonitor() {
		_out.clearOutputProgressMonitor();
	}
}
