/*
 * Read-only pair of a byte count and the since value it accompanies.
 */
package arc.mf.client.transmit;

public class BytesTransmitted {

	private long _since;
	private long _bytes;

	public BytesTransmitted(long since, long bytes) {
		_since = since;
		_bytes = bytes;
	}

	public long since() {
		return _since;
	}

	public long bytes() {
		return _bytes;
	}
}
