/*
 * Counts what a source holds. It is filled either at once through the full constructor or step by
 * step through the inc methods after the no-argument constructor.
 */
package arc.mf.client.transmit;

public class TransmitSourceStatistics {

	private long _collections;
	private long _objects;
	private long _zeroSized;
	private long _objectSize;
	private long _symlinks;

	public TransmitSourceStatistics() {
	}

	/**
	 * Parameter order puts objectSize before zeroSized, unlike the field order.
	 */
	public TransmitSourceStatistics(long collections, long objects,
			long objectSize, long zeroSized, long symlinks) {
		_collections = collections;
		_objects = objects;
		_objectSize = objectSize;
		_zeroSized = zeroSized;
		_symlinks = symlinks;
	}

	/**
	 * Example: 2 collections, 5 objects, 1 symlink and 3 zero-sized give 11. Zero-sized items are
	 * counted apart from objects, since incNumberOfZeroSized does not touch _objects.
	 */
	public long totalNumberToTransmit() {
		return _collections + _objects + _symlinks + _zeroSized;
	}

	public long numberOfCollections() {
		return _collections;
	}

	public void incNumberOfCollections() {
		_collections += 1;
	}

	public long numberOfObjects() {
		return _objects;
	}

	public void incNumberOfObjects(long size) {
		_objects += 1;
		_objectSize += size;
	}

	public long objectSize() {
		return _objectSize;
	}

	public long numberOfSymlinks() {
		return _symlinks;
	}

	public void incNumberOfSymlinks() {
		_symlinks += 1;
	}

	public long numberOfZeroSizedObjects() {
		return _zeroSized;
	}

	public void incNumberOfZeroSized() {
		_zeroSized += 1;
	}
}
