/*
 * Reads a zip file with java.util.zip.ZipFile. The constructor loads every entry into a list; next
 * walks that list with a cursor, and get reads any position directly without moving the cursor.
 * Entry streams are opened from the shared ZipFile, so the archive must still be open when they
 * are read; close releases it.
 */
package arc.archive;

import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;
import arc.xml.XmlDoc;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveZipFileInput extends ArchiveInput {

	public ArchiveZipFileInput(File f) throws Throwable {
		_file = new ZipFile(f);
		_ents = new Vector();
		Enumeration ents = _file.entries();
		while (ents.hasMoreElements())
			_ents.add(ents.nextElement());
		_pos = 0;
	}

	public boolean canReset() {
		return true;
	}

	public boolean reset() {
		_pos = 0;
		return true;
	}

	public long position() {
		return _pos;
	}

	public String mimeType() {
		return "application/zip";
	}

	public String meta() {
		return null;
	}

	public XmlDoc.Element metaXml() throws Throwable {
		return null;
	}

	/**
	 * The count flag is ignored; the number comes from the list built at construction.
	 */
	public long nbEntries(boolean count) throws Throwable {
		return _ents.size();
	}

	public Entry get(long pos) throws Throwable {
		if (pos >= _ents.size()) {
			return null;
		}
		ZipEntry ze = (ZipEntry) _ents.get((int) pos);
		return new ArchiveEntry(_file, ze);
	}

	/**
	 * At the end of the list, loop set to true wraps the cursor back to 0; without loop, or for an
	 * archive with no entries, it returns null. Example: with 3 entries, a fourth call with loop
	 * true returns entry 0.
	 */
	public Entry next(boolean loop) throws Throwable {
		if (_pos >= _ents.size()) {
			if (!loop || _ents.isEmpty()) {
				return null;
			}
			_pos = 0;
		}
		ZipEntry ze = (ZipEntry) _ents.get(_pos++);
		return new ArchiveEntry(_file, ze);
	}

	public void close() throws Throwable {
		_file.close();
	}

	private static class ArchiveEntry implements Entry {
		public ArchiveEntry(ZipFile f, ZipEntry ze) {
			_file = f;
			_ze = ze;
		}

		public boolean isDirectory() {
			return _ze.isDirectory();
		}

		public String name() {
			return _ze.getName();
		}

		public String mimeType() {
			return null;
		}

		public long size() {
			return _ze.getSize();
		}

		public LongInputStream stream() throws Throwable {
			return new SizedInputStream(_file.getInputStream(_ze), _ze.getSize());

		}

		private ZipFile _file;
		private ZipEntry _ze;
	}

	private ZipFile _file;
	private Vector _ents;
	private int _pos;
}
