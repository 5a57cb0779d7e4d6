/*
 * Frames chunks of data over a pair of byte streams, each chunk under a 32-byte header with fixed
 * field offsets and a magic value, optionally followed by a payload. A sender calls send for each
 * chunk and then writeEndOfData, which runs a four-step end-of-data handshake. A receiver calls
 * nextData or nextDataOffset, which read one header, act on its type and return either the data or
 * a negative status. The header buffers _send and _recv are reused by every call.
 * _needToReadHeader records whether the header in _recv has been consumed, and messageId,
 * dataLength and nextData read fields from whatever header was read last.
 */
package arc.io.reliable;

import arc.exception.ThrowableUtil;
import arc.io.DataIo;
import arc.streams.StreamUtil;
import arc.utils.BufferPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class TransportStream implements Transport {
	public static final int OFFSET_CHANNEL_ID = 0;
	public static final int OFFSET_MESSAGE_ID = 4;
	public static final int OFFSET_VERSION = 8;
	public static final int OFFSET_TYPE = 10;
	public static final int OFFSET_FLAGS = 11;
	public static final int OFFSET_OFFSET = 12;
	public static final int OFFSET_LENGTH = 20;
	public static final int OFFSET_CRC = 24;
	public static final int OFFSET_MAGIC = 28;
	public static final byte TYPE_DATA = 1;
	public static final byte TYPE_ACK = 2;
	public static final byte TYPE_DISCONNECT = 3;
	public static final byte TYPE_ERROR = 4;
	public static final byte TYPE_DATA_END_SEND = 5;
	public static final byte TYPE_DATA_END_SEND_ACK = 6;
	public static final byte TYPE_DATA_END_RECV = 7;
	public static final byte TYPE_DATA_END_RECV_ACK = 68;
	public static final byte FLAG_RELIABLE = 1;
	public static final int MAGIC = 0xafc1f3ca;
	public static final short VERSION = 1;
	/**
	 * The magic int at offset 28 ends at byte 32; the long offset field spans 12 to 19 and the int
	 * length spans 20 to 23.
	 */
	public static final int HEADER_SIZE = 32;

	private int _id;
	private InputStream _is;
	private OutputStream _os;
	private DataAcknowledgeHandler _ack;
	private TransportMonitor _tm;
	private byte[] _send;
	private byte[] _recv;
	/**
	 * False while a DATA header has been read but its payload is still in the input stream;
	 * writeACK sets it back to true.
	 */
	private boolean _needToReadHeader = true;
	/**
	 * Message and offset of the last chunk sent, or -1 before any send.
	 */
	private long _message = -1;
	private long _offset = -1;
	private boolean _eod = false;
	private BufferPool _bp;

	public TransportStream(int id, InputStream is, OutputStream os) {
		this(id, is, os, null);
	}

	public TransportStream(int id, InputStream is, OutputStream os, DataAcknowledgeHandler ack) {
		_id = id;
		_is = is;
		_os = os;
		_ack = ack;
		// Magic and version are written once here; later writes into _send change only the type,
		// channel, message, offset and length fields, so the rest keep their earlier bytes.
		_send = new byte[HEADER_SIZE];
		_recv = new byte[HEADER_SIZE];
		DataIo.writeInt(_send, OFFSET_MAGIC, MAGIC);
		DataIo.writeShort(_send, OFFSET_VERSION, VERSION);
	}

	public int id() {
		return _id;
	}

	public void setDataAcknowledgeHandler(DataAcknowledgeHandler ah) {
		_ack = ah;
	}

	public void setTransportMonitor(TransportMonitor tm) {
		_tm = tm;
	}

	public void setBufferPool(BufferPool bp) {
		_bp = bp;
	}

	/**
	 * Clears the sent offset, end-of-data state and pending header, but keeps _message.
	 */
	public void reset(Log log) throws IOException {
		_offset = -1;
		_eod = false;
		_needToReadHeader = true;
	}

	/**
	 * Returns -1 when asked about any message other than the last one sent.
	 */
	public long maxSentOffset(long message) {
		if (_message != message) return -1;
		return _offset;
	}

	public boolean send(Log l, Data d) throws IOException {
		// Refuses chunks that go backwards: after message 5 at offset 100, a chunk for message 5
		// at offset 50 returns false, while offset 100 again is accepted.
		if (d.message() < _message || (d.message() == _message && d.offset() < _offset)) return false;
		DataIo.writeByte(_send, OFFSET_TYPE, TYPE_DATA);
		DataIo.writeUnsignedInt(_send, OFFSET_CHANNEL_ID, d.channel());
		DataIo.writeUnsignedInt(_send, OFFSET_MESSAGE_ID, d.message());
		DataIo.writeLong(_send, OFFSET_OFFSET, d.offset());
		DataIo.writeInt(_send, OFFSET_LENGTH, d.bufferLength());
		_os.write(_send);
		d.copyTo(_os);
		_message = d.message();
		_offset = d.offset();
		// An offset of Long.MAX_VALUE marks the final chunk and is flushed at once; nextDataOffset
		// on the peer reports it as -1.
		if ( d.offset() == Long.MAX_VALUE ) {
			_os.flush();
		}
		if (_tm != null) _tm.sent(d.offset(), d.bufferLength());
		return true;
	}

	public void waitToDrain(Log log, long channel, long message, long offset) throws IOException {
	}

	/**
	 * Sender side of the handshake: send END_SEND, expect END_SEND_ACK, expect END_RECV, then
	 * reply END_RECV_ACK. A failure in the last write is logged and not thrown, because the peer
	 * has already confirmed receipt.
	 */
	public void writeEndOfData(Log log, long channel, long message, long offset) throws IOException {
		if (log != null) log.println("[channel=" + channel + ", transport=" + id() + "] EOD SENT for message " + message);
		try {
			writeEndOfDataMarker(log, TYPE_DATA_END_SEND, channel, message, offset);
			readEndOfDataMarker(log, TYPE_DATA_END_SEND_ACK, channel, message, offset);
			readEndOfDataMarker(log, TYPE_DATA_END_RECV, channel, message, offset);
		} catch (IOException ioe) {
			if (log != null) log.println("[channel=" + channel + ", transport=" + id() + "] FAILED EOD for message " + message + ": " + ioe.getMessage());
			throw ioe;
		}
		try {
			writeEndOfDataMarker(log, TYPE_DATA_END_RECV_ACK, channel, message, offset);
		} catch (IOException ioe) {
			if (log != null) log.println("[channel=" + channel + ", transport=" + id() + "] FAILED EOD (RECV ACK): ignoring: for message " + message + ": " + ioe.getMessage());
		}
	}

	private void writeEndOfDataMarker(Log log, byte type, long channel, long message, long offset) throws IOException {
		DataIo.writeByte(_send, OFFSET_TYPE, type);
		DataIo.writeUnsignedInt(_send, OFFSET_CHANNEL_ID, channel);
		DataIo.writeUnsignedInt(_send, OFFSET_MESSAGE_ID, message);
		DataIo.writeLong(_send, OFFSET_OFFSET, offset);
		DataIo.writeInt(_send, OFFSET_LENGTH, 0);
		_os.write(_send);
		_os.flush();
	}

	/**
	 * Only the type byte is compared with the expected type; a mismatch raises
	 * ExNonRecoverableFailure.
	 */
	private void readEndOfDataMarker(Log log, byte type, long channel, long message, long offset) throws IOException {
		StreamUtil.readFully(_is, _recv, 0, HEADER_SIZE);
		byte rtype = DataIo.readByte(_recv, OFFSET_TYPE);
		if (type != rtype) throw new ExNonRecoverableFailure("Expected EOD ACK, but found data for: " + offset);
		long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
		long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
		long off = DataIo.readLong(_recv, OFFSET_OFFSET);
	}

	/**
	 * Reads through nextDataOffset while blocking: -4 (final acknowledgment) returns, -2 becomes
	 * an IOException, and any other result is a failure.
	 */
	private void readEndOfDataMarkerACK(Log log, long channel, long message, long offset) throws IOException {
		long off = nextDataOffset(log, true); 
		if (off == -4) return;
		if (off == -2) throw new IOException("Disconnected");
		throw new ExNonRecoverableFailure("Expected EOD ACK, but found data for: " + off);
	}

	/**
	 * Receiver side of the handshake: acknowledge END_SEND, send END_RECV, then wait for
	 * END_RECV_ACK. An IOException while waiting returns false, and nextDataOffset turns that into
	 * -2.
	 */
	private boolean handleEndOfDataSend(Log log, long channel, long message, long offset) throws IOException {
		writeEndOfDataMarker(log, TYPE_DATA_END_SEND_ACK, channel, message, offset);
		writeEndOfDataMarker(log, TYPE_DATA_END_RECV, channel, message, offset);
		try {
			readEndOfDataMarker(log, TYPE_DATA_END_RECV_ACK, channel, message, offset);
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

	private void handleEndOfDataRecv(Log log, long channel, long message, long offset) throws IOException {
		writeEndOfDataMarker(log, TYPE_DATA_END_RECV_ACK, channel, message, offset);
	}

	/**
	 * Only the type byte is set; the other header fields keep whatever the last header written
	 * held.
	 */
	public void disconnect(Log log) throws IOException {
		DataIo.writeByte(_send, OFFSET_TYPE, TYPE_DISCONNECT);
		_os.write(_send);
		_os.flush();
	}

	/**
	 * Returns true without reading while the current header is still unconsumed.
	 */
	private boolean readHeader(Log log, boolean block) throws IOException {
		if (!_needToReadHeader) return true;
		// In non-blocking mode a header is read only when all 32 bytes are already available, so
		// the read never stops partway through a header.
		if (!block && _is.available() < HEADER_SIZE) return false;
		// Flushes first so that bytes buffered on this side reach the peer before this side blocks
		// reading its reply.
		if (block) _os.flush();
		StreamUtil.readFully(_is, _recv, 0, HEADER_SIZE);
		long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
		long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
		readHeader(log, cid, mid);
		_needToReadHeader = false;
		return true;
	}

	// Returns the data offset, or -1 (end of data), -2 (disconnected),
	// -3 (no header available) or -4 (final acknowledgment received).
	public long nextDataOffset(Log log, boolean block) throws IOException {
		// Once the end-of-data handshake has completed, every call returns -1 until reset.
		if (_eod) return -1;
		boolean reading = true;
		// The loop repeats only after a non-final ACK; every other branch returns or throws.
		while (reading) {
			if (!readHeader(log, block)) {
				return -3;
			}
			int magic = DataIo.readInt(_recv, OFFSET_MAGIC);
			if (magic != MAGIC) throw new ExNonRecoverableFailure("Invalid magic number found in transport message");
			byte type = DataIo.readByte(_recv, OFFSET_TYPE);
			switch (type) {
				case TYPE_DATA_END_SEND: {
					long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
					long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
					long offset = DataIo.readLong(_recv, OFFSET_OFFSET);
					// The header is marked consumed before the handshake, because the handshake
					// reads further headers itself.
					_needToReadHeader = true;
					if (!handleEndOfDataSend(log, cid, mid, offset)) return -2;
					_eod = true;
					return -1;
				}
				// _needToReadHeader stays false because the payload has not been read yet; the
				// caller reads it and acknowledges it.
				case TYPE_DATA: {
					long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
					long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
					long offset = DataIo.readLong(_recv, OFFSET_OFFSET);
					int length = DataIo.readInt(_recv, OFFSET_LENGTH);
					if (length < 0) throw new ExNonRecoverableFailure("Invalid data length found in transport message: " + length);
					readData(log, cid, mid, offset, length);
					if (offset == Long.MAX_VALUE) return -1;
					return offset;
				}
				// The ACK goes to the handler and the monitor, and the loop then reads the next
				// header; an ACK at offset Long.MAX_VALUE instead returns -4.
				case TYPE_ACK: {
					_needToReadHeader = true;
					long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
					long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
					long offset = DataIo.readLong(_recv, OFFSET_OFFSET);
					int length = DataIo.readInt(_recv, OFFSET_LENGTH);
					readACK(log, cid, mid, offset, length);
					if (_ack != null) _ack.acknowledge(cid, mid, offset, length);
					if (_tm != null) _tm.acknowledged(offset, length);
					if (offset == Long.MAX_VALUE) {
						return -4;
					}
					break;
				}
				case TYPE_DISCONNECT: {
					_needToReadHeader = true;
					return -2;
				}
				// The payload is the peer's error text in UTF-8; if the stream ends early
				// readBytes gives null and a generic message is used.
				case TYPE_ERROR: {
					_needToReadHeader = true;
					int length = DataIo.readInt(_recv, OFFSET_LENGTH);
					if (length < 0) throw new ExNonRecoverableFailure("Invalid error length found in transport message: " + length);
					byte[] eb = readBytes(length);
					if (eb != null) {
						throw new ExNonRecoverableFailure(new String(eb, "UTF-8"));
					} else {
						throw new ExNonRecoverableFailure("Error was generated whilst recieving data");
					}
				}
				// END_SEND_ACK, END_RECV and END_RECV_ACK also land here, since they are read only
				// inside the handshake methods.
				default: {
					throw new IOException("Expected an acknowledgment, found message of type: " + type);
				}
			}
		}
		return -3;
	}

	/**
	 * Reads in chunks of at most 8192 bytes; for example, length 20000 is read as 8192, 8192 and
	 * 3616. The chunk is at least 1 byte long, so length 0 returns an empty array. Returns null if
	 * the stream ends first.
	 */
	private byte[] readBytes(int length) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(Math.max(length, 1), 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = _is.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) return null;
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	@Override
	public synchronized long messageId() throws IOException {
		return DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
	}

	@Override
	public int dataLength() throws IOException {
		return DataIo.readInt(_recv, OFFSET_LENGTH);
	}

	/**
	 * Payloads no longer than length are wrapped in StreamedData and read lazily from _is. Longer
	 * ones are copied into a buffer from _bp (the pool passed to setBufferPool, not bp) and
	 * acknowledged at once. For example, with length 65536 a 100000-byte payload takes the
	 * buffered path. Only the status -1 becomes null.
	 */
	public Data nextData(Log log, int length, BufferPool bp, final DataDiscardListener dl) throws IOException {
		long offset = nextDataOffset(log, true);
		if (offset == -1) return null;
		long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
		long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
		int len = DataIo.readInt(_recv, OFFSET_LENGTH);
		if (len < 0) throw new ExNonRecoverableFailure("Invalid data length found in transport message: " + len);
		if (length >= len) {
			Data d = new StreamedData(log, cid, mid, offset, this, _is, len, bp) {
				@Override
				public void discard() throws IOException {
					super.discard();
					if (dl != null) dl.discarded(this);
				}
			};
			d.setTransport(this);
			return d;
		} else {
			BufferPool.Buffer b = _bp.get(len);
			try {
				StreamUtil.readFully(_is, b.array(), 0, len);
				writeACK(log, cid, mid, offset, len);
				Data d = new BufferedData(cid, mid, offset, b, len) {
					public void discard() {
						super.discard();
						if (dl != null) dl.discarded(this);
					}
				};
				d.setTransport(this);
				return d;
			} catch (IOException ioe) {
				// Returns the pooled buffer on failure so the error does not keep it.
				b.discard();
				throw ioe;
			}
		}
	}

	/**
	 * Reads exactly one header while blocking. If a DATA header is still unconsumed, readHeader
	 * returns at once and that header's type ends up in the failure branch.
	 */
	public long waitForACK(Log log, long channel, long message) throws IOException {
		readHeader(log, true);
		int magic = DataIo.readInt(_recv, OFFSET_MAGIC);
		if (magic != MAGIC) throw new ExNonRecoverableFailure("Invalid magic number found in transport message");
		byte type = DataIo.readByte(_recv, OFFSET_TYPE);
		switch (type) {
			case TYPE_ACK: {
				long cid = DataIo.readUnsignedInt(_recv, OFFSET_CHANNEL_ID);
				long mid = DataIo.readUnsignedInt(_recv, OFFSET_MESSAGE_ID);
				long offset = DataIo.readLong(_recv, OFFSET_OFFSET);
				int length = DataIo.readInt(_recv, OFFSET_LENGTH);
				_needToReadHeader = true;
				readACK(log, cid, mid, offset, length);
				if (_ack != null) {
					_ack.acknowledge(cid, mid, offset, length);
				}
				if (_tm != null) _tm.acknowledged(offset, length);
				return offset;
			}
			case TYPE_DISCONNECT: {
				throw new IOException("Disconnect");
			}
			default: {
				throw new ExNonRecoverableFailure("Excpected ACK, found: " + type);
			}
		}
	}

	/**
	 * Echoes the received header fields, flushes at once, and marks the header consumed so the
	 * next read pulls a fresh one.
	 */
	protected final void writeACK(Log log, long id, long message, long offset, int length) throws IOException {
		DataIo.writeByte(_send, OFFSET_TYPE, TYPE_ACK);
		DataIo.writeUnsignedInt(_send, OFFSET_CHANNEL_ID, id);
		DataIo.writeUnsignedInt(_send, OFFSET_MESSAGE_ID, message);
		DataIo.writeLong(_send, OFFSET_OFFSET, offset);
		DataIo.writeInt(_send, OFFSET_LENGTH, length);
		_os.write(_send);
		_os.flush();
		wroteACK(log, id, message, offset, length);
		_needToReadHeader = true;
		if (_tm != null) _tm.received(offset, length);
	}

	public void flush() throws IOException {
		_os.flush();
	}

	/**
	 * This transport keeps no queue: chunks are written straight to the stream and acknowledgments
	 * are only passed to the handler.
	 */
	public List<Data> outstanding() {
		return null;
	}

	public int numberOutstanding() {
		return 0;
	}

	/**
	 * Hooks for subclasses, called with values from the header; they do nothing here.
	 */
	protected void readHeader(Log log, long channel, long message) {
	}

	protected void readData(Log log, long channel, long message, long offset, int length) {
	}

	protected void wroteACK(Log log, long channel, long message, long offset, int length) {
	}

	protected void readACK(Log log, long channel, long message, long offset, int length) {
	}

	public boolean connected() {
		return true;
	}

	/**
	 * Sends the stack trace text as an ERROR payload with offset -1. The channel and message
	 * fields keep their last values, and every exception is swallowed.
	 */
	public void writeError(Throwable t) {
		if (_os == null) return;
		try {
			String error = ThrowableUtil.toStringWithStack(t);
			byte[] eb = error.getBytes("UTF-8");
			DataIo.writeByte(_send, OFFSET_TYPE, TYPE_ERROR);
			DataIo.writeLong(_send, OFFSET_OFFSET, -1);
			DataIo.writeInt(_send, OFFSET_LENGTH, eb.length);
			_os.write(_send);
			_os.write(eb);
			_os.flush();
		} catch (Throwable ioe) {
		}
	}
}
