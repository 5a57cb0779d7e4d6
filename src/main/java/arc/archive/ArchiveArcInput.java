/*
 * Reads an archive laid out as an uncompressed header followed by typed records: entry headers
 * with their data, checksum records that follow an entry, and random access tables (RATs) that
 * list entry offsets. next() walks the records in order, while get() follows the RAT chain from
 * the table of contents offset to seek straight to an entry by index. Every read goes through one
 * shared ArchiveInputStream, which buffers the source, inflates entry data when the compression
 * level is above zero, and keeps a CRC32 of the current entry. Because that stream is shared, only
 * the latest entry is readable, and the previous entry is drained before the next record is read.
 */
package arc.archive;

import arc.io.DataIo;
import arc.streams.FileCacheSeekableStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.SizedInputStream;
import arc.utils.Path;
import arc.xml.XmlDoc;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

public class ArchiveArcInput extends ArchiveInput {
    /**
     * Source stream; when random access is forced on non-seekable input, this is a file-cache
     * wrapper around it.
     */
    private LongInputStream _in;
    /**
     * Record reader over _in; initialize() replaces it each time the header is read.
     */
    private ArchiveInputStream _ain;
    private boolean _randomAccess;
    private int _level;
    /**
     * Number of entries returned by next() since the header was last read.
     */
    private long _idx;
    /**
     * Entry whose data is current on _ain; it is drained before the following record can be read.
     */
    private ArchiveEntry _ae;
    private int _version;
    private String _ctime;
    private String _meta;
    /**
     * Offset of the first RAT, or -1 when the archive has no table of contents.
     */
    private long _tocOffset;
    /**
     * Entry index covered by _rat[0], or -1 before any table is loaded.
     */
    private long _ratStart;
    private long _nextRatOff;
    /**
     * Offsets of the entries in the most recently loaded RAT.
     */
    private long[] _rat;

    public ArchiveArcInput(LongInputStream in) throws Throwable {
        this(in, false);
    }

    public ArchiveArcInput(LongInputStream in, boolean skipMagicVersion) throws Throwable {
        this._in = in;
        this._ratStart = -1;
        this._nextRatOff = -1;
        this._rat = null;
        if (in.canSeek()) {
            this._randomAccess = true;
        }
        initialize(this._in, skipMagicVersion);
    }

    public ArchiveArcInput(LongInputStream in, int access) throws Throwable {
        this(in, access, false);
    }

    public ArchiveArcInput(LongInputStream in, int access, boolean skipMagicVersion) throws Throwable {
        // Access mode 2 forces random access, so input that cannot seek is wrapped in a
        // FileCacheSeekableStream.
        if (access == 2) {
            if (in.canSeek()) {
                this._in = in;
            } else {
                this._in = new FileCacheSeekableStream(null, in);
            }
            this._randomAccess = true;
        } else {
            this._in = in;
            this._randomAccess = in.canSeek();
        }
        this._ratStart = -1;
        this._nextRatOff = -1;
        this._rat = null;
        initialize(this._in, skipMagicVersion);
    }

    public boolean canStreamsBeDuplicated() {
        return this._in.canDuplicate();
    }

    public int version() {
        return this._version;
    }

    public String createTime() {
        return this._ctime;
    }

    public String meta() {
        return this._meta;
    }

    /**
     * Parses the meta string as XML. This returns null when the header stored no meta, which
     * includes a zero-length string, because readUTF maps that to null.
     */
    public arc.xml.XmlDoc.Element metaXml() throws Throwable {
        if (meta() == null) {
            return null;
        }
        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader(meta()));
        return doc.root();
    }

    public String mimeType() {
        return "application/arc-archive";
    }

    public boolean hasTableOfContents() {
        if (this._tocOffset == -1) {
            return false;
        }
        return true;
    }

    public int compressionLevel() {
        return this._level;
    }

    public boolean canReset() {
        return this._randomAccess;
    }

    /**
     * Seeks back to offset 0 and rereads the full header, including magic and version, so that
     * entry numbering restarts at zero.
     */
    public boolean reset() throws Throwable {
        if (!this._randomAccess) {
            return false;
        }
        this._in.seek(0);
        initialize(this._in, false);
        return true;
    }

    public long position() {
        return this._idx;
    }

    /**
     * Before reading the next record, drains the previous entry and captures its CRC. It then
     * loops over record types: -1 ends the archive (or wraps to the start when loop is set), a
     * checksum record is compared against the captured CRC, a RAT is skipped, and an entry header
     * stops the loop.
     */
    public Entry next(boolean loop) throws Throwable {
        long csum = 0;
        // With no previous entry, csum stays 0, so any checksum record is compared against zero.
        boolean haveCheckSum = true;
        if (this._ae != null) {
            // Discarding consumes the rest of the entry's data, leaving _ain at the record that
            // follows it.
            this._ae.discard();
            // A seek clears the CRC, so no comparison is possible after one.
            haveCheckSum = this._ain.haveCheckSum();
            if (haveCheckSum) {
                csum = this._ain.checkSum().longValue();
            }
        }
        boolean getNext = true;
        while (getNext) {
            long type = this._ain.readLong();
            if (type == -1) {
                if (!loop) {
                    return null;
                }
                reset();
            } else {
                long expectedCsum;
                // Checksum record for the preceding entry
                if (type == 280379743338241L) {
                    long value = this._ain.readLong();
                    if (haveCheckSum) {
                        long actual = csum;
                        if (actual != value) {
                            expectedCsum = value;
                            throw new Exception("Archive is corrupt at entry number " + this._idx + ": invalid CRC value. Expected " + expectedCsum + " found: " + actual);
                        }
                    }
                } else if (type == 280379743338240L) {
                    // Entry header
                    getNext = false;
                } else if (type == 280379743338242L) {
                    // Random access table
                    skipOverRat();
                } else {
                    throw new Exception("Archive is corrupt at entry number " + this._idx + ": invalid entry type: " + type);
                }
            }
        }
        // The counter is raised before the header fields are read, so errors below report the
        // number of the entry being read.
        this._idx++;
        // Entry header layout: name, MIME type, directory flag, then data length in bytes.
        String name = this._ain.readUTF();
        String type = this._ain.readUTF();
        boolean isDir = this._ain.readBoolean();
        long size = this._ain.readLong();
        if (size == -1) {
            throw new Exception("Archive contains an undefined length (-1) for entry: " + this._idx + " name=" + name);
        }
        // Resets the per-entry byte count, CRC and inflater, so the checksum and decompression
        // cover only this entry's data.
        this._ain.setDataSize(size);
        // The sized wrapper stops reads at the entry's length, so callers cannot run into the next
        // record.
        LongInputStream is = new SizedInputStream(this._ain, size);
        is.setType(type);
        this._ae = new ArchiveEntry(name, type, isDir, new NonCloseInputStream(is), size);
        return this._ae;
    }

    /**
     * RAT layout after the type: an int, the offset of the next RAT, a count, that many entry
     * offsets, and then an end marker.
     */
    private void skipOverRat() throws Throwable {
        this._ain.readInt();
        this._ain.readLong();
        int size = this._ain.readInt();
        for (int i = 0; i < size; i++) {
            this._ain.readLong();
        }
        long type = this._ain.readLong();
        // End of random access table marker
        if (type != 280379743338243L) {
            throw new Exception("Archive is corrupt - missing end of RAT entry.");
        }
    }

    /**
     * Finds an entry by index through the RATs when the archive has a table of contents and random
     * access is available; otherwise it defers to the superclass. Each table's count is subtracted
     * until the index falls inside one table. That table is loaded and the entry header at its
     * offset is read. For example, with tables of 100 and 50 entries, pos 120 skips the first (pos
     * becomes 20, _ratStart 100) and uses offset 20 of the second.
     */
    public Entry get(long pos) throws Throwable {
        if (!hasTableOfContents() || !this._randomAccess) {
            return super.get(pos);
        }
        long off;
        if (this._rat != null && this._ratStart != -1) {
            // The cached table is indexed relative to the first entry it covers.
            long delta = pos - this._ratStart;
            if (delta > 0 && delta < ((long) this._rat.length)) {
                off = this._rat[(int) delta];
                this._ain.seekAndResetInflator(off);
                // Clearing the current entry keeps next() from draining an entry that is no longer
                // at the stream position.
                this._ae = null;
                return next();
            }
        }
        long roff = this._tocOffset;
        this._ratStart = 0;
        this._rat = null;
        boolean searching = true;
        // A next-table offset of -1 ends the chain. If the index was not found by then, _rat stays
        // null and null is returned.
        while (searching && roff != -1) {
            this._ain.seekAndResetInflator(roff);
            long type = this._ain.readLong();
            if (type != 280379743338242L) {
                throw new Exception("Archive is corrupt. Did not find RAT at: " + roff);
            }
            this._ain.readInt();
            // Offset of the next RAT in the chain.
            roff = this._ain.readLong();
            int size = this._ain.readInt();
            if (size < 0) {
                throw new Exception("Archive is corrupt. Invalid RAT size: " + size);
            }
            if (pos < ((long) size)) {
                // The array starts at no more than 1024 slots and doubles only as offsets are
                // actually read, capped at size; for example, 3000 offsets grow it 1024, 2048,
                // 3000.
                long[] rat = new long[Math.min(size, 1024)];
                for (int i = 0; i < size; i++) {
                    if (i == rat.length) {
                        rat = Arrays.copyOf(rat, (int) Math.min((long) size, (long) rat.length * 2));
                    }
                    rat[i] = this._ain.readLong();
                }
                this._rat = rat;
                searching = false;
            } else {
                pos -= (long) size;
                this._ratStart += (long) size;
            }
        }
        if (this._rat == null) {
            return null;
        }
        off = this._rat[(int) pos];
        this._ain.seekAndResetInflator(off);
        this._ae = null;
        return next();
    }

    /**
     * With a table of contents, tries indices 0, 1, 2… through get() and compares each name, made
     * absolute with '/' separators, against the requested name. It returns null at the first index
     * with no entry.
     */
    protected Entry seekToNamedEntry(String name, String until) throws Throwable {
        if (!hasTableOfContents()) {
            return super.seekToNamedEntry(name, until);
        }
        for (long i = 0; i < Long.MAX_VALUE; i++) {
            Entry ae = get(i);
            if (ae == null) {
                return null;
            }
            if (Path.convertToAbsolute(ae.name(), '/').equals(name)) {
                return ae;
            }
        }
        return null;
    }

    /**
     * Header layout: magic long and version int (only version 2 is accepted) unless the caller has
     * already consumed them, followed by creation time, meta, compression level and table of
     * contents offset. The decompressor is enabled only after these fields, so the header itself
     * is always read uncompressed.
     */
    private void initialize(LongInputStream in, boolean skipMagicVersion) throws Throwable {
        this._ain = new ArchiveInputStream(in);
        if (!skipMagicVersion) {
            if (this._ain.readLong() != 132623518077183L) {
                throw new Exception("Not an Arcitecta archive. Invalid magic number");
            }
            this._version = this._ain.readInt();
            if (this._version != 2) {
                throw new Exception("Archive version not supported. Found version " + this._version + " but this reader supports version " + 2);
            }
        }
        // Version is fixed at 2 even when magic and version were skipped.
        this._version = 2;
        this._ctime = this._ain.readUTF();
        this._meta = this._ain.readUTF();
        this._level = this._ain.readInt();
        this._tocOffset = this._ain.readLong();
        if (this._level > 0) {
            this._ain.enableDecompressor();
        }
        this._idx = 0;
        this._ae = null;
    }

    /**
     * Closes the record reader and then the source it wraps.
     */
    public void close() throws Throwable {
        if (this._ain != null) {
            this._ain.close();
            this._ain = null;
        }
        if (this._in != null) {
            this._in.close();
            this._in = null;
        }
    }

    /**
     * Holds the values from one entry header along with its bounded data stream; discard() drains
     * that stream.
     */
    private static class ArchiveEntry implements Entry {
        private String _name;
        private String _type;
        private boolean _isDir;
        private LongInputStream _is;
        private long _size;

        public ArchiveEntry(String name, String type, boolean isDir, LongInputStream src, long size) {
            this._name = name;
            this._type = type;
            this._isDir = isDir;
            this._is = src;
            this._size = size;
        }

        public boolean isDirectory() {
            return this._isDir;
        }

        public String name() {
            return this._name;
        }

        public String mimeType() {
            return this._type;
        }

        public long size() {
            return this._size;
        }

        public LongInputStream stream() {
            return this._is;
        }

        public void discard() throws Throwable {
            this._is.discard();
        }
    }

    /**
     * Reads primitives and entry data from the source. Entry data is capped at the size given by
     * setDataSize, optionally inflated, and fed into a CRC32.
     */
    private static class ArchiveInputStream extends LongInputStream {
        /**
         * Holds bytes read ahead from the source; this is needed because the inflater takes its
         * input from a byte array.
         */
        private BufferedInputStream _bis;
        /**
         * Eight-byte scratch space for booleans, ints, longs and single-byte reads.
         */
        private byte[] _bb;
        private CRC32 _crc;
        private boolean _duplicate;
        private Inflater _inf;
        private LongInputStream _is;
        /**
         * Decompressed bytes produced since the last setDataSize.
         */
        private long _read;
        /**
         * Current entry length, or -1 before any entry.
         */
        private long _size;

        /**
         * Passes reads straight through until caching is enabled, then serves reads from a
         * 4096-byte buffer that the inflater also reads from directly.
         */
        private static class BufferedInputStream {
            private byte[] _buffer;
            private int _idx;
            private InputStream _is;
            private long _rtotal;
            /**
             * Number of valid bytes in _buffer; _idx is the next unread one.
             */
            private int _total;

            public BufferedInputStream(InputStream is) {
                this._is = is;
                this._buffer = null;
                this._idx = 0;
                this._total = 0;
                this._rtotal = 0;
            }

            public void enableCaching() {
                this._buffer = new byte[4096];
            }

            public int offset() {
                return this._idx;
            }

            public int remaining() {
                return this._total - this._idx;
            }

            public byte[] buffer() {
                return this._buffer;
            }

            /**
             * Marks bytes as consumed after they have been handed to the inflater.
             */
            public void pop(int total) {
                this._idx += total;
            }

            /**
             * Moves the read index back so that compressed bytes the inflater did not use are read
             * again as the next record.
             */
            public void push(int total) {
                this._idx -= total;
            }

            public void clear() {
                this._idx = 0;
                this._total = 0;
            }

            private int readFromCache(byte[] b, int off, int length) {
                int nbr = remaining();
                if (nbr == 0) {
                    return 0;
                }
                if (nbr > length) {
                    nbr = length;
                }
                System.arraycopy(this._buffer, this._idx, b, off, nbr);
                this._idx += nbr;
                return nbr;
            }

            /**
             * Refills only when every buffered byte has been consumed; otherwise it returns the
             * current fill without reading.
             */
            private int populateCache() throws IOException {
                if (this._idx < this._total) {
                    return this._total;
                }
                this._total = this._is.read(this._buffer, 0, this._buffer.length);
                this._rtotal += (long) this._total;
                this._idx = 0;
                return this._total;
            }

            /**
             * Without a cache, readFully loops until length bytes arrive or throws EOFException,
             * and a plain read returns whatever the source gives. With a cache, the full length is
             * always produced or EOFException is thrown. For example, asking for 6000 bytes with
             * 100 cached copies those 100, then reads the other 5900 directly because that exceeds
             * the buffer.
             */
            public int read(byte[] b, int off, int length, boolean readFully) throws IOException {
                int remaining;
                int nbr;
                if (this._buffer == null) {
                    if (readFully) {
                        remaining = length;
                        while (remaining > 0) {
                            nbr = this._is.read(b, off, remaining);
                            if (nbr != -1) {
                                remaining -= nbr;
                                if (remaining == 0) {
                                    return length;
                                }
                                off += nbr;
                            } else {
                                throw new EOFException();
                            }
                        }
                        return length;
                    }
                    return this._is.read(b, off, length);
                }
                nbr = readFromCache(b, off, length);
                remaining = length - nbr;
                while (remaining > 0) {
                    off += nbr;
                    if (remaining > this._buffer.length) {
                        // Large reads bypass the cache
                        nbr = this._is.read(b, off, remaining);
                        if (nbr == -1) {
                            throw new EOFException("Could not read " + length + " byte(s) as expected");
                        }
                    } else {
                        if (populateCache() == -1) {
                            throw new EOFException("Could not read " + length + " byte(s) as expected");
                        }
                        nbr = readFromCache(b, off, remaining);
                    }
                    remaining -= nbr;
                }
                return length;
            }
        }

        public ArchiveInputStream(LongInputStream is) {
            this(is, false);
        }

        private ArchiveInputStream(LongInputStream is, boolean duplicate) {
            this._is = is;
            this._read = 0;
            this._size = -1;
            this._bis = new BufferedInputStream(is);
            this._bb = new byte[8];
            this._crc = new CRC32();
            this._inf = null;
            this._duplicate = duplicate;
        }

        public boolean canSeek() {
            if (this._inf == null) {
                return this._is.canSeek();
            }
            return false;
        }

        public long position() throws IOException {
            return this._is.position();
        }

        /**
         * Only allowed before decompression is enabled. It drops the CRC, so later entries report
         * no checksum.
         */
        public long seek(long pos) throws IOException {
            if (!canSeek()) {
                throw new IOException("Cannot seek in compressed stream");
            } else if (pos == this._is.position()) {
                return pos;
            } else {
                pos = this._is.seek(pos);
                this._crc = null;
                this._bis.clear();
                return pos;
            }
        }

        /**
         * Unlike seek(), this also works for compressed archives: it resets the inflater and CRC
         * and discards buffered bytes. Seeking to the current position is a no-op that keeps the
         * buffered state.
         */
        public long seekAndResetInflator(long pos) throws IOException {
            if (pos == this._is.position()) {
                return pos;
            }
            pos = this._is.seek(pos);
            if (this._inf != null) {
                this._inf.reset();
            }
            if (this._crc != null) {
                this._crc.reset();
            }
            this._bis.clear();
            return pos;
        }

        public boolean canDuplicate() {
            if (this._is.canDuplicate()) {
                return true;
            }
            return false;
        }

        /**
         * The copy keeps the entry size and is marked as a duplicate, so closing it closes its own
         * duplicated source.
         */
        public LongInputStream duplicate() throws Throwable {
            ArchiveInputStream ais = new ArchiveInputStream(this._is.duplicate(), true);
            if (this._size != -1) {
                ais.setDataSize(this._size);
            }
            return ais;
        }

        /**
         * Caching has to be turned on together with the inflater, because inflation reads from the
         * cache buffer.
         */
        public void enableDecompressor() {
            this._inf = new Inflater();
            this._bis.enableCaching();
        }

        public boolean readBoolean() throws IOException {
            this._bis.read(this._bb, 0, 1, true);
            return this._bb[0] != (byte) 0;
        }

        /**
         * Reads a length-prefixed UTF-8 string. A zero length returns null, and a negative one
         * throws. Bytes are read in chunks of up to 4096, so a large declared length does not
         * allocate its full size up front.
         */
        public String readUTF() throws IOException {
            int length = readInt();
            if (length == 0) {
                return null;
            }
            if (length < 0) {
                throw new IOException("Invalid string length: " + length);
            }
            byte[] chunk = new byte[Math.min(length, 4096)];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
            int remaining = length;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                this._bis.read(chunk, 0, n, true);
                bos.write(chunk, 0, n);
                remaining -= n;
            }
            return new String(bos.toByteArray(), "UTF-8");
        }

        public int readInt() throws IOException {
            this._bis.read(this._bb, 0, 4, true);
            return DataIo.readInt(this._bb, 0);
        }

        public long readLong() throws IOException {
            this._bis.read(this._bb, 0, 8, true);
            return DataIo.readLong(this._bb, 0);
        }

        public void resetCheckSum() {
            if (this._crc != null) {
                this._crc.reset();
            }
        }

        public boolean haveCheckSum() {
            if (this._crc == null) {
                return false;
            }
            return true;
        }

        /**
         * With an inflater, keeps inflating until the deflate stream reports finished, so the CRC
         * covers the whole entry and leftover compressed bytes are pushed back before the value is
         * read.
         */
        public Long checkSum() throws Throwable {
            if (this._inf != null) {
                while (!this._inf.finished()) {
                    readCompressedData(this._bb, 0, this._bb.length);
                }
            }
            return Long.valueOf(this._crc.getValue());
        }

        public void setDataSize(long size) {
            this._read = 0;
            this._size = size;
            if (this._crc != null) {
                this._crc.reset();
            }
            if (this._inf != null) {
                this._inf.reset();
            }
        }

        /**
         * Retries while zero bytes come back, then converts the signed byte into the range 0–255.
         */
        public int read() throws IOException {
            int nr = read(this._bb, 0, 1);
            while (nr == 0) {
                nr = read(this._bb, 0, 1);
            }
            if (nr == -1) {
                return -1;
            }
            int bb = this._bb[0];
            if (bb < 0) {
                bb += 256;
            }
            return bb;
        }

        public int read(byte[] b, int off, int length) throws IOException {
            int nbr = readCompressedData(b, off, length);
            // The inflater can return zero when it needs more input, so the read is repeated until
            // bytes or -1 are produced.
            while (nbr == 0) {
                nbr = readCompressedData(b, off, length);
            }
            return nbr;
        }

        /**
         * Limits the request to the bytes left in the entry; for example, size 10 with 8 already
         * read turns a request for 4 into 2. Uncompressed data is read straight through the
         * buffer, while compressed data is inflated from it, and both update the CRC.
         */
        private int readCompressedData(byte[] b, int off, int length) throws IOException {
            if (this._read + ((long) length) > this._size) {
                length = (int) (this._size - this._read);
            }
            if (this._inf == null) {
                int nr = this._bis.read(b, off, length, false);
                if (nr == -1) {
                    return -1;
                }
                if (nr == 0) {
                    return 0;
                }
                if (this._crc != null) {
                    this._crc.update(b, off, nr);
                }
                return nr;
            }
            if (this._inf.needsInput()) {
                // Hands everything buffered to the inflater and marks it consumed; whatever the
                // inflater leaves unused is pushed back when it finishes.
                this._bis.populateCache();
                this._inf.setInput(this._bis.buffer(), this._bis.offset(), this._bis.remaining());
                this._bis.pop(this._bis.remaining());
            }
            try {
                int ni = this._inf.inflate(b, off, length);
                if (ni > 0) {
                    if (this._crc != null) {
                        this._crc.update(b, off, ni);
                    }
                    this._read += (long) ni;
                }
                if (this._inf.finished()) {
                    // Return unconsumed compressed bytes to the buffer
                    this._bis.push(this._inf.getRemaining());
                }
                return ni;
            } catch (Throwable th) {
                // Inflater failures are rethrown as IOException carrying the same message.
                throw new IOException(th.getMessage());
            }
        }

        public long remaining() {
            // Remaining and total length are unknown here and reported as -1.
            return -1;
        }

        public long length() {
            return -1;
        }

        /**
         * Only a duplicate closes its source, because the original source is closed by the outer
         * reader.
         */
        public void close() throws IOException {
            if (this._is != null) {
                if (this._duplicate) {
                    this._is.close();
                }
                this._is = null;
            }
        }
    }
}
