package arc.archive.tar;

import arc.archive.ArchiveInput;
import arc.streams.FileCacheSeekableStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.NullInputStream;
import arc.xml.XmlDoc;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Tar input over a stream, optionally gzip compressed. Entries come in order, and going back is
 * possible only when the stream can seek.
 */
public class ArchiveTarInput extends ArchiveInput {

	private static final int BUFFER_SIZE = 64 * 1024;

	private LongInputStream _in;
	private boolean         _gzip;
	private String          _mimeType;
	private TarInputStream  _tin;

	/**
	 * @param in       The archive stream.
	 * @param access   ACCESS_RANDOM caches a stream that cannot seek, so that it can be reset.
	 * @param gzip     True if the tar stream is gzip compressed.
	 * @param mimeType The MIME type of the archive.
	 */
	public ArchiveTarInput(LongInputStream in, int access, boolean gzip, String mimeType) throws Throwable {
		// ACCESS_RANDOM over a stream that cannot seek caches it in a file so that canReset and
		// reset work. Otherwise the stream is used as given, and reset is possible only if it can
		// already seek.
		_in = (access == ACCESS_RANDOM && !in.canSeek()) ? new FileCacheSeekableStream(null, in) : in;
		_gzip = gzip;
		_mimeType = mimeType;
		_tin = open();
	}

	private TarInputStream open() throws Throwable {
		// Builds a new buffer, gzip and tar stack every time it is called. Reset needs a fresh
		// stack because the old one holds buffered and inflater state for the old position.
		InputStream is = new BufferedInputStream(_in, BUFFER_SIZE);
		return new TarInputStream(_gzip ? new GZIPInputStream(is) : is);
	}

	@Override
	public boolean canReset() {
		return _in.canSeek();
	}

	@Override
	public boolean reset() throws Throwable {
		if (!_in.canSeek()) {
			return false;
		}
		// Seek first and then reopen, so the new stack starts reading at byte 0 of the archive.
		_in.seek(0);
		_tin = open();
		// The position counts the entries returned since the last reset.
		setPosition(0);
		return true;
	}

	@Override
	public Entry next(boolean loop) throws Throwable {
		TarEntry te = _tin.next();
		// With loop set, the end of the archive restarts from the first entry when the stream can
		// seek. An empty archive still returns null after the one retry.
		if (te == null && loop && reset()) {
			te = _tin.next();
		}
		if (te == null) {
			return null;
		}
		incPosition();
		return new ArchiveEntry(te);
	}

	@Override
	public void close() throws Throwable {
		_tin.close();
	}

	@Override
	public String mimeType() {
		return _mimeType;
	}

	@Override
	public String meta() {
		return null;
	}

	@Override
	public XmlDoc.Element metaXml() throws Throwable {
		return null;
	}

	private static class ArchiveEntry implements Entry {

		private TarFileHeader   _header;
		private LongInputStream _src;

		/**
		 * An entry with no data gets an empty stream, so stream() never returns null.
		 */
		public ArchiveEntry(TarEntry te) {
			_header = te.header();
			// the entry stream can be closed without closing the archive
			_src = (te.stream() == null) ? new NullInputStream(0) : new NonCloseInputStream(te.stream());
		}

		@Override
		public String name() {
			return _header.path();
		}

		@Override
		public String mimeType() {
			return null;
		}

		@Override
		public long size() {
			return _header.size();
		}

		@Override
		public LongInputStream stream() {
			return _src;
		}

		@Override
		public boolean isDirectory() {
			return _header.type() == TarEntryType.DIRECTORY;
		}
	}
}
