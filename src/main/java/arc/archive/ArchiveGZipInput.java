/*
 * Reads a gzip stream as an archive holding exactly one entry, with no name and an unknown size,
 * whose data is the decompressed content. _position counts the entries handed out (0 or 1), so
 * next() yields the entry once and null afterwards. reset() restarts decompression from byte 0
 * when the source can seek.
 */
package arc.archive;

import arc.streams.FileCacheSeekableStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.UnsizedInputStream;
import arc.xml.XmlDoc;

import java.util.zip.GZIPInputStream;

public class ArchiveGZipInput extends ArchiveInput {

    private LongInputStream _in;
    private GZIPInputStream _zin;
    private int _position;

    public ArchiveGZipInput(LongInputStream in) throws Throwable {
        _in = in;
        // This constructor never wraps the input, so reset only works when the given stream
        // already seeks.
        _zin = new GZIPInputStream(_in);
        _position = 0;
    }

    public ArchiveGZipInput(LongInputStream in, int access) throws Throwable {
        // Random access needs a seekable source, so cache non-seekable input.
        if (access == 2) {
            if (in.canSeek()) {
                _in = in;
            } else {
                _in = new FileCacheSeekableStream(null, in);
            }
        } else {
            _in = in;
        }
        _zin = new GZIPInputStream(_in);
        _position = 0;
    }

    @Override
    public boolean canReset() {
        // Re-reading needs the compressed source to seek back to its start.
        return _in.canSeek();
    }

    @Override
    public boolean reset() throws Throwable {
        if (_in.canSeek()) {
            _in.seek(0);
            // A new GZIPInputStream is required because the old one has already consumed header
            // and inflater state. Zeroing _position lets next() hand out the entry again.
            _zin = new GZIPInputStream(_in);
            _position = 0;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void closeEntry() throws Throwable {
        /*
         * NOOP
         */
    }

    @Override
    public long position() {
        return _position;
    }

    @Override
    public ArchiveInput.Entry next(@SuppressWarnings("unused") boolean loop) throws Throwable {
        // After the single entry, every call returns null, whatever loop says.
        if (_position > 0) {
            return null;
        } else {
            _position++;
            // NonCloseInputStream means closing the entry stream leaves _zin open;
            // UnsizedInputStream is used since the decompressed length is not known up front.
            return new ArchiveGZipInput.ArchiveEntry(null, new UnsizedInputStream(new NonCloseInputStream(_zin)));
        }
    }

    @Override
    public void close() throws Throwable {
        // Closing the GZIPInputStream also closes the underlying source stream.
        _zin.close();
    }

    @Override
    public String mimeType() {
        return "application/x-gzip";
    }

    @Override
    public String meta() {
        return null;
    }

    @Override
    public XmlDoc.Element metaXml() throws Throwable {
        return null;
    }

    private static class ArchiveEntry implements ArchiveInput.Entry {

        private String _name;
        private LongInputStream _src;

        public ArchiveEntry(String name, LongInputStream src) {
            _name = name;
            _src = src;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @Override
        public String name() {
            return _name;
        }

        @Override
        public String mimeType() {
            return null;
        }

        @Override
        public long size() {
            // -1 marks the size as unknown; writers that require known sizes will reject this
            // entry.
            return -1;
        }

        @Override
        public LongInputStream stream() {
            return _src;
        }

    }

}
