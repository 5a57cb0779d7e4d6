/*
 * Holds one piece of an archive entry's content: its place (sequence, owning entry, id within that
 * entry), its bytes, and metadata such as a transform type, an uncompressed length, a cached CRC
 * and a last flag. The bytes are a list of byte arrays read in order, and only the first length()
 * bytes across them count. Every reader (buffer, copy, stream, CRC, dump) walks the arrays and
 * stops after length bytes, so spare room at the end of an array is ignored. Chunks sort by entry
 * id, then by chunk id.
 */
package arc.archive.ca.impl;

import arc.utils.ListUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class Chunk implements Comparable<Chunk> {
	private long _seq;
	private Entry _entry;
	private long _id;
	private boolean _last;
	/**
	 * Null until data is set or allocated, which is what haveData() tests.
	 */
	private List<byte[]> _data;
	private int _length;
	private int _uncompressedLength;
	/**
	 * Starts as 1 in the constructor and is replaced by whatever setData or copyData is given.
	 */
	private int _transformType;
	/**
	 * Meaningful only once _haveCRC is true, set by setCRC or compute.
	 */
	private long _crc;
	private boolean _haveCRC;

	public Chunk(long seq, Entry entry, long id) {
		_seq = seq;
		_entry = entry;
		_id = id;
		_data = null;
		_length = 0;
		_uncompressedLength = 0;
		_last = false;
		_transformType = 1;
		_haveCRC = false;
	}

	public long sequence() {
		return _seq;
	}

	public void setSequence(long seq) {
		_seq = seq;
	}

	public Entry entry() {
		return _entry;
	}

	public long entryId() {
		return _entry.id();
	}

	public long id() {
		return _id;
	}

	public boolean haveCRC() {
		return _haveCRC;
	}

	public long crc() {
		return _crc;
	}

	public void setCRC(long crc) {
		_haveCRC = true;
		_crc = crc;
	}

	public boolean haveData() {
		if (_data == null) {
			return false;
		} else {
			return true;
		}
	}

	public List<byte[]> data() {
		return _data;
	}

	/**
	 * A single array is returned as it is, even if it is longer than length(). Several arrays are
	 * joined into a new one: arrays of 4 and 4 bytes with length 6 give 4 bytes copied, then 2.
	 */
	public byte[] dataAsBuffer() {
		if (_data.size() == 1) {
			return _data.get(0);
		}
		int remain = length();
		int off = 0;
		byte[] bb = new byte[length()];
		for (byte[] b : _data) {
			int bsize = remain;
			if (bsize > b.length) {
				bsize = b.length;
			}
			System.arraycopy(b, 0, bb, off, bsize);
			off += bsize;
			remain -= bsize;
		}
		return bb;
	}

	public int length() {
		return _length;
	}

	public int uncompressedLength() {
		return _uncompressedLength;
	}

	public void setUncompressedLength(int value) {
		_uncompressedLength = value;
	}

	public int transformType() {
		return _transformType;
	}

	/**
	 * Copies place, uncompressed length, last flag and transform type, but not the data, length or
	 * CRC.
	 */
	@Override
	public Chunk clone() {
		Chunk cc = new Chunk(_seq, _entry, _id);
		cc.setUncompressedLength(_uncompressedLength);
		cc.setLast(_last);
		cc._transformType = _transformType;
		return cc;
	}

	public Chunk clone(long eid) {
		// Same as clone(), but the chunk points to a copy of its entry under the id eid.
		Chunk cc = new Chunk(_seq, _entry.clone(eid), _id);
		cc.setUncompressedLength(_uncompressedLength);
		cc.setLast(_last);
		cc._transformType = _transformType;
		return cc;
	}

	public void setData(int transformType, byte[] data, int length) {
		setData(transformType, ListUtil.list(new byte[][] { data }), length);
	}

	public void setData(int transformType, List<byte[]> data, int length) {
		_transformType = transformType;
		_data = data;
		_length = length;
	}

	/**
	 * Sets the type and length but leaves the current array list as it is.
	 */
	public void setData(int transformType, int length) {
		_transformType = transformType;
		_length = length;
	}

	private void allocateData(int transformType, int length) {
		_transformType = transformType;
		// The list is reused only when the length is unchanged. Either way it ends up holding one
		// new zero-filled array of exactly length bytes.
		if (_data == null || _length != length) {
			_data = new ArrayList<byte[]>(1);
		}
		_data.clear();
		_data.add(new byte[length]);
		_length = length;
	}

	public void copyData(int transformType, byte[] data, int offset, int length) {
		allocateData(transformType, length);
		copyDataTo(0, data, offset, length);
	}

	/**
	 * Writes into the first array only, so to + length must fit inside it.
	 */
	public void copyDataTo(int to, byte[] data, int offset, int length) {
		System.arraycopy(data, offset, _data.get(0), to, length);
	}

	/**
	 * First skips whole arrays to find the one holding offset from, then copies across arrays.
	 * With arrays of 4 and 4 bytes, from=5 and length=2, the first array is skipped, idx becomes
	 * 1, and bytes 1–2 of the second are copied.
	 */
	public void copyDataFrom(int from, byte[] data, int offset, int length) {
		int idx = from;
		int i = 0;
		byte[] b = _data.get(i++);
		while (idx >= b.length) {
			idx -= b.length;
			b = _data.get(i++);
		}
		int remain = length;
		while (remain > 0) {
			int bsize = remain;
			if (idx + bsize > b.length) {
				bsize = b.length - idx;
			}
			System.arraycopy(b, idx, data, offset, bsize);
			remain -= bsize;
			if (remain > 0) {
				if (i == _data.size()) {
					throw new AssertionError("Attempt to read past end of chunks");
				}
				idx = 0;
				offset += bsize;
				b = _data.get(i++);
			}
		}
	}

	/**
	 * Writes at most length() bytes and reports length() as the count.
	 */
	public int copyDataTo(OutputStream os) throws IOException {
		int total = length();
		int remain = total;
		for (byte[] b : _data) {
			int bsize = remain;
			if (bsize > b.length) {
				bsize = b.length;
			}
			os.write(b, 0, bsize);
			remain -= bsize;
		}
		return total;
    }

	/**
	 * Computes the CRC once and returns the cached value after that.
	 */
	public long compute(CRC32 crc) {
		if (_haveCRC) {
			return _crc;
		}
		_crc = recompute(crc);
		_haveCRC = true;
		return _crc;
	}

	/**
	 * Feeds the bytes into the given CRC32 without resetting it, so the result includes anything
	 * already fed to it. A zero-length chunk returns 0 and leaves crc untouched.
	 */
	public long recompute(CRC32 crc) {
		if (_length == 0) {
			return 0L;
		}
		int remain = _length;
		for (byte[] b : _data) {
			int bsize = remain;
			if (bsize > b.length) {
				bsize = b.length;
			}
			crc.update(b, 0, bsize);
			remain -= bsize;
		}
		return crc.getValue();
	}

	public boolean first() {
		return (_id == 0);
	}

	public boolean last() {
		return _last;
	}

	/**
	 * True for a chunk with id 0 and no bytes. The last flag is not checked.
	 */
	public boolean firstAndLast() {
		if (!first()) {
			return false;
		}
		if (_length == 0) {
			return true;
		}
		return false;
	}

	public void setLast(boolean last) {
		_last = last;
	}

	/**
	 * Sequence plays no part in ordering.
	 */
	@Override
	public int compareTo(Chunk oc) {
		int ec = entry().compareTo(oc.entry());
		if (ec != 0) {
			return ec;
		}
		if (id() < oc.id()) {
			return -1;
		}
		if (id() > oc.id()) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "[E=" + _entry.id() + ", ID=" + _id + "]: last=" + last() + " length=" + length();
	}

	/**
	 * Writes the raw bytes to out, while the offset headers go to standard output.
	 */
	public void dump(PrintStream out) {
		if (_data == null) {
			return;
		}

		int off = 0;
		int remain = _length;
		for (byte[] b : _data) {
			int bsize = remain;
			if (bsize > b.length) {
				bsize = b.length;
			}
			System.out.println(" ======== ");
			System.out.println("OFFSET: " + off + ", length=" + bsize);
			out.write(b, 0, bsize);
			remain -= bsize;
			off += bsize;
		}
	}
}
