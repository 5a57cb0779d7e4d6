/*
 * Reads an archive entry's bytes at arbitrary offsets, opening the entry stream lazily and
 * tracking the current position so sequential reads need no seek.
 */
package arc.archive.directory;

import arc.archive.ArchiveInputRef;
import arc.streams.LongInputStream;
import arc.streams.StreamUtil;

public class ArchiveLeafEntryData {

	private ArchiveInputRef _ai;
	private long _idx;
	private long _size;

	private LongInputStream _is;
	private long _offset;

	public ArchiveLeafEntryData(ArchiveInputRef ai, long ordinal, long size) {

		_ai = ai;
		_idx = ordinal;
		_size = size;
	}

	public long length() {

		return _size;
	}

	private void seekToOffset(long offset) throws Throwable {

		if (_is == null) {
			_is = _ai.get(_idx).stream();
			_offset = 0;
		}
		
		if (_offset == offset) {
			return;
		}

		// Moving backward on a stream that cannot seek reopens it from zero: at offset 100, a read
		// at 40 closes the stream, reopens it and skips 40 bytes.
		if ((offset < _offset) && (_is.canSeek() == false) && (_is != null)) {
			_is.close();
			_is = null;
		}

		if (_is == null) {
			_is = _ai.get(_idx).stream();
			_offset = 0;
		}

		if (_is.canSeek()) {
			_is.seek(offset);
		}
		else {
			StreamUtil.skipFully(_is, offset - _offset);
		}

		_offset = offset;
	}	

	public int read(long offset, byte[] data, int off, int length)
			throws Throwable {

		seekToOffset(offset);

		int nr = _is.read(data, off, length);

		// A negative count at end of stream leaves the position unchanged.
		if (nr > 0) {
			_offset += nr;
		}

		return nr;
	}

	public void close() throws Throwable {
		
		if (_is != null) {
			_is.close();
			_is = null;
		}
	}

}
