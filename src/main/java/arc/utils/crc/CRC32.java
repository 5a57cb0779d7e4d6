package arc.utils.crc;

import java.util.zip.Checksum;

/**
 * Standard CRC-32 (polynomial 0xEDB88320), giving the same values as java.util.zip.CRC32, whose
 * running value can be set so that a checksum can carry on from an earlier value.
 */
public class CRC32 implements Checksum {

	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			TABLE[n] = c;
		}
	}

	private int _crc;

	public CRC32() {
		_crc = 0;
	}

	/**
	 * Carries on from an earlier getValue().
	 */
	public CRC32(long value) {
		_crc = (int) value;
	}

	public void setComputedValue(int value) {
		_crc = value;
	}

	@Override
	public void update(int b) {
		int c = ~_crc;
		c = TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
		_crc = ~c;
	}

	@Override
	public void update(byte[] b, int off, int len) {
		int c = ~_crc;
		for (int i = off; i < off + len; i++) {
			c = TABLE[(c ^ b[i]) & 0xff] ^ (c >>> 8);
		}
		_crc = ~c;
	}

	@Override
	public long getValue() {
		return (_crc & 0xffffffffL);
	}

	@Override
	public void reset() {
		_crc = 0;
	}

}
