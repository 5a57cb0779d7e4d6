package arc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of reusable byte buffers. Each buffer counts its references: discard drops one, and at
 * zero the buffer goes back to the pool (up to the pool's maximum number of free buffers).
 */
public class BufferPool {

	/**
	 * A buffer, with the length of the data it holds.
	 */
	public static class Buffer {
		private BufferPool _pool;
		private byte[] _b;
		private int _length;
		private int _rc;

		private Buffer(BufferPool pool, byte[] b) {
			_pool = pool;
			_b = b;
			_length = b.length;
			_rc = 1;
		}

		public byte[] array() {
			return (_b);
		}

		public int capacity() {
			return (_b.length);
		}

		public synchronized int length() {
			return (_length);
		}

		public synchronized void setLength(int length) {
			_length = length;
		}

		/**
		 * Adds a reference.
		 */
		public synchronized void incRc() {
			_rc++;
		}

		/**
		 * Drops a reference. The last one returns the buffer to its pool.
		 */
		public void discard() {
			synchronized (this) {
				if (--_rc != 0) {
					return;
				}
			}
			if (_pool != null) {
				_pool.release(this);
			}
		}
	}

	private int _minBufferSize;
	private int _maxNbBuffers;
	private List<Buffer> _free;

	public BufferPool(int minBufferSize, int maxNbBuffers) {
		_minBufferSize = minBufferSize;
		_maxNbBuffers = maxNbBuffers;
		_free = new ArrayList<Buffer>();
	}

	/**
	 * A buffer that is not pooled, around the array.
	 */
	public static Buffer wrap(byte[] b) {
		return (new Buffer(null, b));
	}

	public synchronized int minBufferSize() {
		return (_minBufferSize);
	}

	public synchronized void setMinBufferSize(int size) {
		_minBufferSize = size;
	}

	/**
	 * A buffer of the given size, or of the minimum buffer size when that is larger.
	 */
	public Buffer get(int size) {
		int capacity;
		synchronized (this) {
			capacity = Math.max(size, _minBufferSize);
			for (int i = _free.size() - 1; i >= 0; i--) {
				Buffer b = _free.get(i);
				if (b.capacity() == capacity) {
					_free.remove(i);
					b._rc = 1;
					b._length = capacity;
					return (b);
				}
			}
		}
		return (new Buffer(this, new byte[capacity]));
	}

	private synchronized void release(Buffer b) {
		if (_free.size() < _maxNbBuffers) {
			_free.add(b);
		}
	}

}
