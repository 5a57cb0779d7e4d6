/*
 * Describes one archive member: id, MIME type, path, size and a directory flag. Entries compare by
 * id alone. The path serves as the name and the string form.
 */
package arc.archive.ca.impl;

import arc.archive.ArchiveInput;
import arc.mime.MimeType;
import arc.streams.LongInputStream;

public class Entry implements Comparable<Entry>, ArchiveInput.Entry {
	private long _id;
	private MimeType _type;
	private String _path;
	private long _size;
	private boolean _isDirectory;

	public Entry(long id, MimeType type, String path, long size) {
		this(id, type, path, size, false);
	}

	public Entry(long id, MimeType type, String path, long size, boolean isDirectory) {
		_id = id;
		_type = type;
		_path = path;
		_size = size;
		_isDirectory = isDirectory;
	}

	public long id() {
		return _id;
	}

	public MimeType type() {
		return _type;
	}

	@Override
	public String mimeType() {
		if (_type == null) {
			return null;
		}
		return _type.name();
	}

	public String path() {
		return _path;
	}

	@Override
	public long size() {
		return _size;
	}

	/**
	 * Keeps type, path and size under a new id. It uses the four-argument constructor, so the
	 * copy's directory flag is false.
	 */
	public Entry clone(long id) {
		return new Entry(id, _type, _path, _size);
	}

	@Override
	public int compareTo(Entry oe) {
		if (id() < oe.id()) {
			return -1;
		}
		if (id() > oe.id()) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return path();
	}
	
	/**
	 * Changing the id changes how this entry, and chunks holding it, sort.
	 */
	public void setId(long id) {
		_id = id;
	}

	@Override
	public String name() {
		return path();
	}

	@Override
	public LongInputStream stream() throws Throwable {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDirectory() {
		return _isDirectory;
	}
}
