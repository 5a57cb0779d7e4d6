/*
 * Reads a channel's incoming messages as a byte stream, pulling one Data chunk at a time from
 * Channel.receive at a running offset. The first chunk fixes the message id, and each chunk
 * advances the offset by its buffer length. A null from receive marks end of data and resets id
 * and offset, so the next read starts on the next message.
 */
package arc.io.reliable;

import arc.streams.HasPreferredIoMultiple;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream reading the data received on a channel.
 */
public class ChannelInputStream extends InputStream implements HasPreferredIoMultiple {

	private Channel _c;
	private long _messageId = Channel.UNSPECIFIED_MESSAGE_ID;
	private Data _d = null;
	private long _nextOffset = 0;

	public ChannelInputStream(Channel c) {
		_c = c;
	}

	private Data nextData(int length) throws IOException {
		if (_d != null && _d.remaining() == 0)
			discardData();
		if (_d == null) {
			_d = _c.receive(_messageId, _nextOffset, length);
			if (_d != null) {
				if (_messageId == Channel.UNSPECIFIED_MESSAGE_ID)
					_messageId = _d.message();
				// The offset advances as soon as a chunk arrives, so the next receive asks for the
				// following chunk.
				_nextOffset += _d.bufferLength();
			} else { // if EOD:
				_messageId = Channel.UNSPECIFIED_MESSAGE_ID;
				_nextOffset = 0; //  next will start at the zero offset of whatever comes next
			}
		}
		return _d;
	}

	@Override
	public synchronized int available() throws IOException {
		return _c.available(_nextOffset);
	}

	@Override
	public synchronized int read() throws IOException {
		int v = -1;
		while (v == -1) {
			Data d = nextData(1);
			if (d == null)
				return -1;
			v = d.read();
			if (v == -1)
				discardData();
		}
		// Turns other negative byte values into 0 to 255; for example -2 becomes 254.
		if (v < 0)
			return 256 + v;
		return v;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		long lastOffset = -1;
		int pos = -1;
		Transport t = null;
		boolean reading = true;
		while (reading) {
			try {
				Data d = nextData(len);
				if (d == null)
					return -1;
				t = d.transport();
				if (lastOffset == -1) {
					lastOffset = d.offset();
					pos = d.position();
				} else if (pos > 0) { // re-read ... skip just-read data
					d.skip(pos);
				}
				int read = d.read(b, off, len);
				if (read == -1) {
					discardData();
					lastOffset = -1;
					continue;
				}
				return read;
			} catch (ExNonRecoverableFailure nrf) {
				throw nrf;
			} catch (IOException ioe) {
				if (t != null)
					_c.failed(t, ioe);
				// The failed transport is reported, and the offset rewinds to the failed chunk so
				// it is received again.
				_d = null;
				if (lastOffset != -1)
					_nextOffset = lastOffset;
				// try again from the last known offset
			}
		}
		return 0;
	}

	@Override
	public void close() throws IOException {
		if (_d != null) {
			_d.discard();
			_d = null;
			// Drains the rest of the message so the next read starts on the following message.
			skipToEndOfData();
		}
	}

	private void skipToEndOfData() throws IOException {
		if (_messageId == Channel.UNSPECIFIED_MESSAGE_ID) // none was waiting for us
			return;
		Data d = _c.receive(_messageId, _nextOffset, Integer.MAX_VALUE);
		while (d != null) {
			d.discard(); // return the buffer to the pool
			_nextOffset += d.bufferLength();
			d = _c.receive(_messageId, _nextOffset, Integer.MAX_VALUE);
		}
		_messageId = Channel.UNSPECIFIED_MESSAGE_ID;
		_nextOffset = 0;
	}

	private void discardData() throws IOException {
		if (_d == null)
			return;
		_d.discard();
		_d = null;
	}

	@Override
	public int preferredIoMultiple() {
		return _c.preferredIoMultiple();
	}

}
