/*
 * Splits bytes written for one entry into chunks and passes them to the consumer given by
 * setConsumer, which must be set before writing. Small writes gather in a buffer of minChunkSize
 * bytes that is sent when full or on flush. A write of at least minChunkSize with an empty buffer
 * goes out as its own chunk. Chunk ids count up from 0, and close flushes and then sends an empty
 * chunk flagged last.
 */
package arc.archive.ca.impl.io;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.Entry;
import arc.archive.ca.impl.Producer;
import arc.streams.DirectCopyFrom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ArchiveEntryOutputStream extends OutputStream implements Producer, DirectCopyFrom {
	private long _seq;
	private Entry _entry;
	/**
	 * Id for the next chunk; close uses it without incrementing.
	 */
	private long _cid;
	private Consumer _c;
	private byte[] _data;
	private int _minChunkSize;
	/**
	 * Number of bytes waiting in _data.
	 */
	private int _idx;
	private byte[] _bb;

	public ArchiveEntryOutputStream(long seq, Entry entry, int minChunkSize) {
		_seq = seq;
		_entry = entry;
		_cid = 0;
		_c = null;
		_data = null;
		_minChunkSize = minChunkSize;
		_bb = new byte[1];
		_idx = 0;
	}

	@Override
	public void setConsumer(Consumer c) {
		_c = c;
	}
	
	@Override
	public void write(int b) throws IOException {
		_bb[0] = (byte) b;
		write(_bb, 0, 1);		
	}
	
	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		int off = offset;
		int remain = length;
		while (remain > 0) {
			try {
				// consume may take only part of the input, so loop until all of it is taken.
				int nb = consume(data, off, remain);
				off += nb;
				remain -= nb;
			} catch (Throwable t) {
				throw new IOException(t);
			}
		}
	}

	private int consume(byte[] data, int offset, int length) throws Throwable {
		// With minChunkSize 4 and an empty buffer, a 10-byte write becomes one 10-byte chunk.
		// Writes of 3 and then 3 instead buffer 3, fill the last slot and flush a 4-byte chunk,
		// then buffer 2.
		if (_idx == 0 && (length >= _minChunkSize)) {
			Chunk c = new Chunk(_seq, _entry, _cid++);
			c.copyData(1, data, offset, length);
			c.setUncompressedLength(c.length());
			_c.consume(c, null);
			return length;
		}
		int avail = (_minChunkSize - _idx);
		if (length > avail) {
			length = avail;
		}
		if (_data == null) {
			_data = new byte[_minChunkSize];
		}
		System.arraycopy(data, offset, _data, _idx, length);
		_idx += length;
		if (_idx == _minChunkSize) {
			flush();
		}
		return length;
	}
	
	@Override
	public long copyFrom(InputStream is) throws IOException {
		// Sends buffered bytes first so chunk order follows byte order.
		flush();
		long off = 0;
		
		int nb = 0;
		while (nb > -1) {
			try {
				if (_data == null) {
					_data = new byte[_minChunkSize];
				}
			
				nb = is.read(_data);
				if (nb > 0) {
					Chunk c = new Chunk(_seq, _entry, _cid++);	
					c.setData(1, _data, nb);
					// Each chunk may be shorter than its array, since its length is nb.
					_data = null; // The buffer now belongs to the chunk; a new one is allocated for the next read
					c.setUncompressedLength(c.length());
					_c.consume(c, null);
					off += nb;
				}
			} catch (IOException ioe) {
				throw ioe;
			} catch (Throwable t) {
				throw new IOException(t);
			}
		}
		return off;
	}

	@Override
	public void flush() throws IOException {
		if (_idx == 0) {
			return;
		}
		Chunk c = new Chunk(_seq, _entry, _cid++);	
		c.copyData(1, _data, 0, _idx);
		try {
			c.setUncompressedLength(c.length());
			_c.consume(c, null);
		} catch (Throwable t) {
			throw new IOException(t);
		}
		_idx = 0;
	}

	@Override
	public void close() throws IOException {
		// A null entry marks the stream as closed, so a second close does nothing.
		if (_entry == null) {
			return;
		}
		
		flush();
		
		Chunk c = new Chunk(_seq, _entry, _cid);
		c.setLast(true);
		try {
			_c.consume(c, null);
		} catch (Throwable t) {
			throw new IOException(t);
		}
		_entry = null;
	}

	/**
	 * After close this is the id of the final empty chunk.
	 */
	public long lastChunkId() {
		return _cid;
	}

}
