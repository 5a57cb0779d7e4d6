/*
 * Read-only snapshot of a session: counts of items transmitted by kind, total object size, bytes
 * sent and per-destination statistics.
 */
package arc.mf.client.transmit;

import java.util.List;

public class TransmitSessionStatistics {
	
	private long _transmitted;
	private long _collections;
	private long _objects;
	private long _objectSize;
	private long _symlinks;
	private long _bytes;
	private List<TransmitDestinationStatistics> _tds;
	
	public TransmitSessionStatistics(long transmitted, long collections,
			long objects, long objectSize, long symlinks, long bytes,
			List<TransmitDestinationStatistics> tds) {
		_transmitted = transmitted;
		_collections = collections;
		_objects = objects;
		_objectSize = objectSize;
		_symlinks = symlinks;
		_bytes = bytes;
		_tds = tds;
	}
	
	public long numberTransmitted() {
		return _transmitted;
	}
	
	public long numberOfCollections() {
		return _collections;
	}
	
	public long numberOfObjects() {
		return _objects;
	}
	
	public long objectSize() {
		return _objectSize;
	}

	public long numberOfSymlinks() {
		return _symlinks;
	}
	
	public long bytesTransmitted() {
		return _bytes;
	}
	
	/**
	 * Returns the list passed to the constructor, not a copy.
	 */
	public List<TransmitDestinationStatistics> destinations() {
		return _tds;
	}
}
