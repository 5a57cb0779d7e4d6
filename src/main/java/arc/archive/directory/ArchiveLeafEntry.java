/*
 * A file node in the archive tree that keeps its source archive, so open can build a fresh reader
 * for its ordinal and size on each call.
 */
package arc.archive.directory;

import arc.archive.ArchiveInputRef;

public class ArchiveLeafEntry extends ArchiveDirectoryEntry {

	private ArchiveInputRef _ai;

	public ArchiveLeafEntry(ArchiveInputRef ai, long nb, String name,
			String type, long size) {

		super(nb, name, type, size);

		_ai = ai;

	}

	@Override
	public boolean isDirectory() {

		return false;
	}

	public ArchiveLeafEntryData open() throws Throwable {

		return new ArchiveLeafEntryData(_ai, super.ordinal(), super.size());
	}

}
