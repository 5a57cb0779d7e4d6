/*
 * Produces length bytes, each equal to the fill byte, counting them in _idx until it reaches
 * _length.
 */
package arc.streams;

import java.io.IOException;
import java.util.Arrays;

/**
 * NULL input stream returns as many bytes as specified in its constructor. Use
 * DEFAULT_FILL to initialize stream bytes.
 */
public class NullInputStream extends LongInputStream {
	public static byte DEFAULT_FILL = (byte) 0x01;
	private byte _fill;
	private long _idx = 0;
	private long _length;

	public NullInputStream(long length) {
		this(length, DEFAULT_FILL);
	}

	public NullInputStream(long length, byte fill) {
		_length = length;
		_fill = fill;
	}

	@Override
	public int read(byte[] data, int off, int length) throws IOException {
		if (_idx == _length) {
			return (-1);
		}

		if (_length == -1) {
			return (-1);
		}
		
		// Clamps to the bytes left: with _length 10 and _idx 8, a 5-byte read fills and returns 2.
		if (_idx + length > _length) {
			length = (int) (_length - _idx);
		}

		_idx += length;
		Arrays.fill(data, off, off + length, _fill);
		return (length);
	}

	@Override
	public int read() throws IOException {
		if (_idx == _length) {
			return (-1);
		}
		_idx++;
		// Masking yields 0..255, so a fill of 0xFF reads as 255 and is not taken as end of stream.
		return (_fill & 0xff);
	}

	@Override
	public long length() {
		return _length;
	}

	@Override
	public long remaining() {
		return (_length - _idx);
	}
}
