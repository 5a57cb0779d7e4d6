/*
 * Base of the archive tree nodes, holding the ordinal, name, type and size given at construction;
 * each subclass decides whether its node is a directory.
 */
package arc.archive.directory;

public abstract class ArchiveDirectoryEntry {

	private long _nb;
	private String _name;
	private String _type;
	private long _size;

	public ArchiveDirectoryEntry(long nb, String name, String type, long size) {

		_nb = nb;
		_name = name;
		_type = type;
		_size = size;
	}

	public long ordinal() {

		return _nb;
	}

	public String name() {

		return _name;
	}

	public String type() {

		return _type;
	}

	public long size() {

		return _size;
	}

	public abstract boolean isDirectory();

	public boolean isFile() {

		// The result is always the negation of isDirectory.
		if (isDirectory()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {

		return _name;
	}

}
