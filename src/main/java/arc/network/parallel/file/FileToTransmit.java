/*
 * Describes one queued transmission: its id, the root that paths are made relative to (null for a
 * single file), and the file, where a null file marks the end of work for a worker.
 */
package arc.network.parallel.file;

import java.io.IOException;
import java.nio.file.Path;

public class FileToTransmit {
	private long _id;
	private Path _root;
	private Path _file;
	
	public FileToTransmit(long id, Path root, Path file) {
		_id = id;
		_root = root;
		_file = file;
	}
	
	public long id() {
		return _id;
	}
	
	public boolean isEndOfTransmit() {
		if (_file == null) {
			return true;
		}
		return false;
	}
	
	public Path root() {
		return _root;
	}
	
	public Path file() {
		return _file;
	}
	
	/**
	 * Both hooks do nothing here; the transmitter overrides them to stop tracking the entry.
	 */
	protected void transmitted() {}
	
	protected void failedToTransmit(IOException t) {}
	
}
