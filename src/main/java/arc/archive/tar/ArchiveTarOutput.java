/*
 * Turns the begin, stream and end calls of an archive writer into tar entries on a TarOutputStream
 * with a 64 KiB buffer. A directory or an entry of known size gets its header at once, and its
 * bytes go straight to the tar stream. An entry of negative size is written to a temporary file
 * instead; end() then writes the header with that file's length, copies the file and deletes it.
 * Each begin() must be followed by writes to stream() and then by end().
 */
package arc.archive.tar;

import arc.archive.ArchiveOutput;
import arc.clock.SystemClock;
import arc.streams.StreamCopy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Writes archive entries as a tar stream. A tar header holds the size of the entry, so an entry of
 * unknown size (-1) is first buffered in a temporary file.
 */
public class ArchiveTarOutput extends ArchiveOutput {

	private static final int BUFFER_SIZE = 64 * 1024;

	private TarOutputStream _out;
	private String          _mimeType;
	private Date            _date;

	// entry of unknown size, buffered until end()
	private String       _name;
	private File         _tmp;
	private OutputStream _tmpOut;

	public ArchiveTarOutput(OutputStream out, String mimeType) throws Throwable {
		_out = new TarOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
		_mimeType = mimeType;
		// Taken once here, so every entry written by this instance gets the same modification
		// time.
		_date = SystemClock.currentDateAndTime();
	}

	@Override
	public void begin(String type, String name, long size) throws Throwable {
		name = filePath(name);
		if (DIRECTORY_TYPE.equals(type)) {
			_out.beginDirectoryEntry(name, _date);
		} else if (size < 0) {
			_name = name;
			_tmp = File.createTempFile("archive", ".tar-entry");
			_tmpOut = new BufferedOutputStream(new FileOutputStream(_tmp), BUFFER_SIZE);
		} else {
			_out.beginFileEntry(name, size, _date);
		}
	}

	@Override
	public OutputStream stream() {
		return (_tmpOut == null) ? _out : _tmpOut;
	}

	@Override
	public void end() throws Throwable {
		if (_tmpOut != null) {
			try {
				_tmpOut.close();
				// Cleared before the copy so that stream() returns the tar stream again for the
				// next entry.
				_tmpOut = null;
				_out.beginFileEntry(_name, _tmp.length(), _date);
				StreamCopy.copy(_tmp, _out);
			} finally {
				_tmp.delete();
				_tmp = null;
			}
		}
		_out.closeEntry();
	}

	@Override
	public void close() throws Throwable {
		_out.close();
	}

	@Override
	public long min() {
		return 1;
	}

	@Override
	public long max() {
		return Long.MAX_VALUE;
	}

	@Override
	public String[] mimeTypes() {
		return new String[] { _mimeType };
	}
}
