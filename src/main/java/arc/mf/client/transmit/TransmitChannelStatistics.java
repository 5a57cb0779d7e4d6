/*
 * Read-only pair of a channel's execution count and the bytes it transmitted.
 */
package arc.mf.client.transmit;

public class TransmitChannelStatistics {
	
	private long _nb;
	private long _bytes;
	
	public TransmitChannelStatistics(long nb, long bytes) {
		_nb = nb;
		_bytes = bytes;
	}
	
	public long numberOfExecutions() {
		return _nb;
	}
	
	public long bytesTransmitted() {
		return _bytes;
	}
}
