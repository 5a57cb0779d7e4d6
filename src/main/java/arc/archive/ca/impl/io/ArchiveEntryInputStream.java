/*
 * A bounded, thread-safe chunk queue read as an InputStream. A producer thread calls add, which
 * blocks while maxNbChunks chunks are queued and requires chunk ids 0, 1, 2 in order. Readers use
 * read or copyTo, which block until a chunk arrives. A chunk with the last flag ends the stream.
 * An error passed to setError comes back as an IOException on both sides, and close marks the end
 * of the stream and wakes any waiting thread.
 */
package arc.archive.ca.impl.io;

import arc.archive.ca.impl.Chunk;
import arc.streams.DirectCopyTo;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class ArchiveEntryInputStream extends LongInputStream implements DirectCopyTo {
	private ArchiveEntry _e;
	private long _read;
	private List<Chunk> _chunks;
	/**
	 * Offset within the head chunk already handed out by read.
	 */
	private int _cidx;
	private byte[] _bb;
	private Throwable _error;
	private boolean _eos;
	private int _maxNbChunks;
	/**
	 * Id that the next added chunk must have.
	 */
	private long _next;

	public ArchiveEntryInputStream(ArchiveEntry e, int maxNbChunks) {
		_e = e;
		_read = 0;
		_chunks = new LinkedList<Chunk>();
		_cidx = 0;
		_bb = new byte[1];
		_error = null;
		_eos = false;
		_maxNbChunks = maxNbChunks;
		_next = 0;
	}

	@Override
	public long remaining() {
		if (_eos) {
			return 0L;
		}
		long length = length();
		// The entry size is -1 when unknown, so remaining is unknown too.
		if (length == -1L) {
			return -1L;
		}
		return length - _read;
	}

	@Override
	public long length() {
		return _e.size();
	}

	@Override
	public int read() throws IOException {
		int nr;
		while ((nr = read(_bb, 0, 1)) == 0) {
		}
		if (nr == -1) {
			return -1;
		}
		// Turns the signed byte into 0–255, e.g. -1 becomes 255.
		int bb = _bb[0];
		if (bb < 0) {
			bb += 256;
		}
		return bb;
	}

	@Override
	public synchronized int read(byte[] b, int off, int length) throws IOException {
		if (_eos) {
			return -1;
		}

		int read = 0;
		int remain = length;
		while (remain > 0) {
			if (_error != null) {
				throw new IOException(_error);
			}
			while (_chunks.isEmpty()) {
				if (_eos) {
					throw new EOFException();
				}
				if (_error != null) {
					throw new IOException(_error);
				}
				// Once some bytes are copied, return them rather than block for more.
				if (read > 0) {
					return read;
				}
				try {
					wait();
				} catch (Throwable e) {
					// ignore
				}
			}
			Chunk c = _chunks.get(0);
			// The last chunk carries no bytes and only marks the end. It returns -1 only if this
			// call copied nothing.
			if (c.last()) {
				_chunks.remove(0);
				_eos = true;
				if (read == 0) {
					return -1;
				}
				return read;
			}

			// Greedy: remove as much as possible
			int chunkRemain = c.length() - _cidx;
			int rsize = remain;
			if (rsize > chunkRemain) {
				rsize = chunkRemain;
			}
			c.copyDataFrom(_cidx, b, off, rsize);
			off += rsize;
			read += rsize;
			remain -= rsize;
			_read += rsize;
			_cidx += rsize;
			// A fully read head chunk is dropped, and notifyAll frees a producer blocked in add.
			if (_cidx == c.length()) {
				_chunks.remove(0);
				_cidx = 0;
				// Inform any watchers
				notifyAll();
			}
		}
		return read;
	}

	/**
	 * Peeks at the head chunk without removing it, and returns null after end of stream.
	 */
	private synchronized Chunk next() throws IOException {
		if (_eos) {
			return null;
		}
		if (_error != null) {
			throw new IOException(_error);
		}
		while (_chunks.isEmpty()) {
			if (_eos) {
				throw new EOFException();
			}
			if (_error != null) {
				throw new IOException(_error);
			}
			try {
				wait();
			} catch (Throwable e) {
				// ignore
			}
		}
		return _chunks.get(0);
	}

	private synchronized void remove() {
		_chunks.remove(0);
		// Inform any watchers
		notifyAll();
	}

	@Override
	public long copyTo(OutputStream os) throws IOException {
		return copyTo(os, null);
	}

	@Override
	public long copyTo(OutputStream os, StreamCopy.AbortCheck ac) throws IOException {
		long total = 0;
		Chunk c = next();
		while (c != null) {
			if (c.last()) {
				_eos = true;
				remove();
				return total;
			}

			// Any error means that the stream will be in a strange state
			try {
				total += c.copyDataTo(os);
			} catch (Throwable t) {
				// Records the failure so a producer blocked in add gets an IOException too.
				setError(t);
				throw t;
			}

			remove();

			c = next();
		}
		return total;
	}

	protected synchronized void add(Chunk c) throws IOException {
		if (_eos) {
			return;
		}
		if (_error != null) {
			throw new IOException(_error);
		}
		// Back-pressure: waits for readers to drain the queue, and gives up quietly if the stream
		// ends meanwhile.
		while (_chunks.size() >= _maxNbChunks) {
			try {
				wait();
			} catch (Throwable e) {
				// ignore
			}
			if (_eos) {
				return;
			}
			if (_error != null) {
				throw new IOException(_error);
			}
		}

		// After ids 0 and 1 are added, _next is 2, so a chunk with id 3 is rejected.
		if (_next != c.id()) {
			throw new IOException("Invalid chunk in sequence: " + c);
		}

		_next++;
		_chunks.add(c);
		// Inform any watchers
		notifyAll();
	}

	protected synchronized void setError(Throwable t) {
		_error = t;
		notifyAll();
	}

	@Override
	public synchronized void close() throws IOException {
		// Queued chunks stay in place; the end-of-stream flag alone makes read return -1 and add
		// drop new chunks.
		if (_eos) {
			return;
		}
		_eos = true;
		// Inform any watchers
		notifyAll();
	}
}
