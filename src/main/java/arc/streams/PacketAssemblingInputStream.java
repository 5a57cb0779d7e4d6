package arc.streams;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reassemble out-of-order packets.
 * 
 * Implementation is optimized towards limited out-of-order delivery and limited
 * number of packets. It does not handle cleanup when only some packets are
 * missed.
 */
public class PacketAssemblingInputStream extends LongInputStream {
	/**
	 * Default maximum number of packets that can be stored.
	 */
	public static final int DEFAULT_MAX_NB_PACKETS = 8;

	/**
	 * Packet class that wraps each packet stored before they can be read.
	 */
	private static class Packet {
		private long _offset;
		private byte[] _data;
		private int _idx;
		private int _length;

		public Packet(long offset, byte[] data, int length) {
			_offset = offset;
			// The array is kept, not copied, so the sender must not reuse it until the packet has
			// been read.
			_data = data;
			_idx = 0;
			_length = length;
		}

		/**
		 * Covers the half-open range [_offset, _offset + _length). Offset 100 with length 50 means
		 * bytes 100 to 149.
		 */
		public boolean overlaps(long offset) {
			if (offset < _offset) {
				return (false);
			}

			if (offset >= _offset + _length) {
				return (false);
			}

			return (true);
		}

		/**
		 * Copies from _idx, so a packet is consumed from its first byte. Packets must therefore
		 * not overlap.
		 */
		public int read(byte[] data, int off, int length) {
			int pidx = _idx;
			int read = length;

			if (pidx + read > _length) {
				read = _length - pidx;
			}

			System.arraycopy(_data, pidx, data, off, read);
			_idx += read;

			return (read);
		}

		public boolean readFully() {
			if (_idx >= _length) {
				return (true);
			}
			return (false);
		}

		public long offset() {
			return (_offset);
		}

		public long length() {
			return (_length);
		}

		public String toString() {
			return String.format(
					"Packet [offset=%-10s to %-10s, length=%-8s, idx=%-8s]",
					offset(), offset() + length() - 1, length(), _idx);
		}
	}

	private List<Packet> _packets;
	private long _offset;
	private int _maxNbPackets;
	private byte[] _bb;
	private long _length;
	private boolean _eos;
	private boolean _lastPacket;

	public PacketAssemblingInputStream() {
		this(-1);
	}

	public PacketAssemblingInputStream(long length) {
		_packets = new LinkedList<Packet>();
		_bb = new byte[1];
		_offset = 0;
		_length = length;
		_eos = false;
		_maxNbPackets = DEFAULT_MAX_NB_PACKETS;
	}

	/**
	 * Returns maximum number of packets in assembling buffer.
	 */
	public int maxNbPackets() {
		return (_maxNbPackets);
	}

	/**
	 * Set maximum number of packets stored to reassemble packets.
	 * 
	 * <p>
	 * This value should not be too small to avoid useless hangs. It should not
	 * either be too large to avoid consuming too much memory. Good balance
	 * could depend on system memory and reassembly traffic size.
	 * 
	 * <p>
	 * Note that it can be set to {@link Integer#MAX_VALUE}. In such case any
	 * out-of-order packet will be processed without hanging.
	 * 
	 * <p>
	 * This number does not account for packet size. Therefore, if packets are
	 * expected to be large, it would be a good idea to set this number to a
	 * lower value. It is OK to set it to one for example if you do not expect
	 * out-of-order write at all.
	 */
	public void setMaxNbPackets(int max) {
		_maxNbPackets = max;
	}

	@Override
	public long remaining() {
		// With an unknown length, _offset never equals _length, so the end must come from
		// finished() or the last-packet flag.
		if (_length == -1) {
			return (-1);
		}
		return (_length - _offset);
	}

	@Override
	public long length() {
		return (_length);
	}

	@Override
	public synchronized int read() throws IOException {
		if (read(_bb, 0, 1) != 1) {
			return (-1);
		}

		// make sure an integer, not a byte, is returned.
		int bb = (int) _bb[0];
		// Turns the signed byte into 0..255, e.g. -1 becomes 255.
		if (bb < 0) {
			bb += 256;
		}
		return (bb);
	}

	@Override
	public synchronized int read(byte[] b, int off, int length)
			throws IOException {
		int remain = length;
		while (remain > 0) {
			// At most one packet is read per call, so a read can return fewer bytes than asked.
			for (Packet p : _packets) {
				if (p.overlaps(_offset)) {
					int nb = p.read(b, off, remain);
					if (p.readFully()) {
						_packets.remove(p);
						// Wakes blocked put() callers only when the store was at its limit. With 8
						// allowed, that is a removal leaving 7.
						if (_packets.size() >= (_maxNbPackets - 1)) {
							notifyAll();
						}
					}
					_offset += nb;

					// TRICKY: we have to make sure the blocking read is woken
					// up
					// when stream does not have any more data to read.
					if (_offset == _length) {
						_eos = true;
					}
					return (nb);
				}
			}

			// No packets are stored and the last one was flagged, so the stream is over.
			if (_packets.size() == 0) {
				if (_lastPacket) {
					_eos = true;
				}
			}

			if (_eos) {
				return (-1);
			}

			try {
				// Waits until put() or finished() notifies.
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		
		// Reached only for a zero-length request.
		return (0);
	}

	public void put(long offset, byte[] data, int length) {
		put(offset, data, length, false);
	}

	public synchronized void put(long offset, byte[] data, int length,
			boolean lastPacket) {

		Packet p = new Packet(offset, data, length);

		// Too many elements. To avoid losing data, we do not grow at all and
		// block on packets if we receive a packet that is not in order.
		while (_packets.size() >= _maxNbPackets && !p.overlaps(_offset)) {
			try {
				wait();
			} catch (Throwable t) {
				/* retry to wait */
			}
		}

		// The packet needed next is admitted even over the limit, so the reader can progress and
		// free space.
		_packets.add(p);
		if (lastPacket) {
			// Never cleared. Once flagged, the stream ends as soon as the store empties.
			_lastPacket = true;
		}

		notifyAll();
	}

	/**
	 * Finished notifies the stream that all packets have been sent and the last
	 * packet has been received. It is the responsibility of the user to notify
	 * that last packet has been received.
	 */
	public synchronized void finished() {
		// Stored packets covering the current offset are still delivered. read returns -1 only
		// when none does.
		_eos = true;

		notifyAll();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[PacketAssemblingInputStream]\n");

		if (_packets.size() > 0) {
			for (Packet p : _packets) {
				sb.append("\t" + p.toString() + "\n");
			}
		} else {
			sb.append("\tEmpty\n");
		}

		return (sb.toString());
	}
}
