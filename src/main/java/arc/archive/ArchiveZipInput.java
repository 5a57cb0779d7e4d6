/*
 * Reads a zip archive sequentially with ZipInputStream over a LongInputStream, counting entries
 * read through the inherited position. Each entry's stream reads straight from the shared zip
 * stream, so it is only valid until the next entry is requested. Going back needs reset, which
 * works only when the underlying stream can seek.
 */
package arc.archive;

import arc.streams.FileCacheSeekableStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;
import arc.xml.XmlDoc;

import java.io.BufferedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveZipInput extends ArchiveInput {

	public ArchiveZipInput(LongInputStream in) throws Throwable {
		_in = in;
		_zin = new ZipInputStream(new BufferedInputStream(_in, BUFFER_SIZE));
	}

	/**
	 * Access mode 2 makes the input seekable, wrapping a non-seekable stream in
	 * FileCacheSeekableStream so that reset can later return to the start. Other modes use the
	 * input as given.
	 */
	public ArchiveZipInput(LongInputStream in, int access) throws Throwable {
		// random access requires a seekable stream
		if (access == 2) {
			if (in.canSeek()) {
				_in = in;
			} else {
				_in = new FileCacheSeekableStream(null, in);
			}
		} else {
			_in = in;
		}
		_zin = new ZipInputStream(new BufferedInputStream(_in, BUFFER_SIZE));
	}

	public boolean canReset() {
		return _in.canSeek();
	}

	/**
	 * Seeks to byte 0, starts a fresh zip reader there and sets the entry position back to 0.
	 */
	public boolean reset() throws Throwable {
		if (_in.canSeek()) {
			_in.seek(0);
			_zin = new ZipInputStream(_in);
			setPosition(0);
			return true;
		}
		return false;
	}

	/**
	 * Reaches start by skipping entries with next. If start lies behind the current position it
	 * resets first, and throws if the stream cannot seek. Example: at position 3, start 5 skips
	 * two entries, while start 1 needs a reset.
	 */
	public void visitTableOfContents(TableOfContentsVisitor v, long start, long nb) throws Throwable {
		// if the request is strictly behind current position, reset to start
		if ((start < position()) && !reset()) {
			throw new Exception("Archive is not random access - cannot retrieve entry before current position.");
		}

		while (position() < start) {
			if (this.next(false) == null) {
				return;
			}
		}

		for (long i = 0; i < nb; i++) {
			ZipEntry je = _zin.getNextEntry();
			if (je == null) {
				break;
			}
			incPosition();
			// Closing each entry skips its data, so only headers are read. The visitor returning
			// false stops the listing early.
			_zin.closeEntry();
			long size = je.getSize();
			if (!v.visit(new TableOfContentsEntry(start + i, je.getName(), null, size)))
				return;
		}
	}

	/**
	 * At the end of the archive, loop resets to the first entry. In either case the read is
	 * retried once, and null is returned if there is still no entry.
	 */
	public ArchiveInput.Entry next(boolean loop) throws Throwable {
		ZipEntry je = _zin.getNextEntry();
		if (je == null) {
			if (loop) {
				reset();
			}
			je = _zin.getNextEntry();
			if (je == null) {
				return null;
			}
		}
		incPosition();
		long size = je.getSize();
		// The size is -1 when the zip header did not record it, so the entry gets an unsized
		// stream.
		if (size == -1) {
			return new ArchiveEntry(je, new UnsizedInputStream(new NonCloseInputStream(_zin)));
		}
		return new ArchiveEntry(je, new SizedInputStream(new NonCloseInputStream(_zin), size));
	}

	public void closeEntry() throws Throwable {
		_zin.closeEntry();
	}

	public void close() throws Throwable {
		_zin.close();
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

	private static class ArchiveEntry implements Entry {
		public ArchiveEntry(ZipEntry je, LongInputStream src) {
			_ze = je;
			_src = src;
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

		public LongInputStream stream() {
			return _src;
		}

		private ZipEntry _ze;
		private LongInputStream _src;
	}

	private LongInputStream _in;
	private ZipInputStream _zin;
	private static final int BUFFER_SIZE = 256 * 1024;
}
