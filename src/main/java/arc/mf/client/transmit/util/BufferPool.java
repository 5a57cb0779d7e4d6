/*
 * Reuses 1 MiB byte arrays through a static concurrent deque: allocate pops a cached array or
 * makes a new one.
 */
package arc.mf.client.transmit.util;

import java.util.concurrent.ConcurrentLinkedDeque;

public class BufferPool {

	public static final int BUFFER_SIZE = (1024 * 1024);

	private static ConcurrentLinkedDeque<byte[]> _buffers = new ConcurrentLinkedDeque<byte[]>();

	private static int _maxNumberCachedBuffers = 10000;

	public static byte[] allocate() {
		byte[] b = _buffers.poll();
		if (b == null) {
			b = new byte[BUFFER_SIZE];
		}
		return b;
	}

	public static void deallocate(byte[] b) {
		// Once the cap is reached, the returned buffer is just not kept.
		if (_buffers.size() >= _maxNumberCachedBuffers) {
			return;
		}
		_buffers.push(b);
	}
}
