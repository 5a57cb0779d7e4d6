/*
 * Channel data whose bytes are a pooled buffer's array from index zero; discard returns that
 * buffer.
 */
package arc.io.reliable;

import arc.utils.BufferPool;

public class BufferedData extends Data {
	
	private BufferPool.Buffer _b;
	
	public BufferedData(long channel, long message, long offset, BufferPool.Buffer b, int length) {
		super(channel, message, offset, b.array(), 0, length);
		_b = b;
	}
	
	public void discard() { _b.discard(); }
	
}
