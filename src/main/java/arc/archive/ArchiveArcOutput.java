/*
 * Writes archives in this package's version-2 format. The header is written lazily on the first
 * entry. Each entry is then written as a begin marker, name, type, directory flag, size, the data
 * (deflated when the level is above zero), an end marker and a CRC32 of the uncompressed bytes.
 * Callers pair begin() with end() around writing the entry's data to stream(), and finish with
 * close(). The inner ArchiveOutputStream holds the byte position, CRC and data size that these
 * steps share. With random access on, entries may have an unknown size that is patched later
 * through seekTo, and entry offsets are collected into tables linked by back-patched pointers.
 */
package arc.archive;

import arc.clock.SystemClock;
import arc.io.DataIo;
import arc.streams.LongOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ArchiveArcOutput extends ArchiveOutput {

    public static final String MIME_TYPE = "application/arc-archive";

    /**
     * Written first in the header; ArchiveArcVersionFactory compares the first long it reads
     * against this to recognise the format.
     */
    public static final long MAGIC_NUMBER = 132623518077183L;

    /**
     * Written after the magic number; the version factory sends version 3 to a different reader.
     */
    public static final int VERSION = 2;

    /**
     * These markers are written as longs that frame each entry and each offset table.
     */
    public static final long TYPE_BEGIN_ENTRY = 280379743338240L;
    public static final long TYPE_END_ENTRY = 280379743338241L;
    public static final long TYPE_BEGIN_RAT = 280379743338242L;
    public static final long TYPE_END_RAT = 280379743338243L;
    /**
     * Equal to the -1 that close() writes as the closing guard and that stands in an unset
     * next-table pointer.
     */
    public static final long TYPE_EOF = -1L;

    /**
     * Formatted with Locale.ENGLISH, so the month abbreviation in the header does not depend on
     * the default locale.
     */
    public static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss Z";
    /**
     * Number of entry offsets buffered in _rat before a table is written out; it is also the
     * array's capacity.
     */
    public static final int RAT_TABLE_SIZE = 10000;

    private ArchiveOutputStream _os;
    private int _level;
    private boolean _init;
    private String _meta;
    /**
     * -1 means the size field holds a placeholder that end() overwrites with the real count.
     */
    private long _size; // if entry size is not known in advance use -1
    private long _spos; // position of the entry size field, when the size is not known in advance
    private long _tocPos; // position of the last TOC guard field
    private long _eoff; // offset to the entry's start (ie first flag).
    /**
     * Start offsets of the entries that have finished since the last saved table; _ridx is the
     * next free slot.
     */
    private long[] _rat;
    private int _ridx;
    private boolean _randomAccess;

    public ArchiveArcOutput(OutputStream out, int level, boolean randomAccess) throws Throwable {
        this(out, level, null, randomAccess);
    }

    public ArchiveArcOutput(OutputStream out, int level, String meta, boolean randomAccess) throws Throwable {
        // Negative levels become 0, which makes the inner stream store data without a Deflater.
        if (level <= 0) {
            level = 0;
        }
        _os = new ArchiveOutputStream(out, level);
        _meta = meta;
        _level = level;
        _size = -1;
        _init = false;
        _tocPos = -1L;
        _rat = new long[RAT_TABLE_SIZE];
        _ridx = 0;
        if (randomAccess) {
            // A request for random access is granted only when the wrapped stream can seek;
            // otherwise construction fails instead of silently writing a sequential archive.
            _randomAccess = _os.canSeek();
            if (!_randomAccess) {
                throw new Exception("Random access archive requested, but output stream does not support random access. Excpected LongOutputStream");
            }
        } else {
            _randomAccess = false;
        }
    }

    @Override
    public void begin(String type, String name, long size) throws Throwable {
        // An unknown size (-1) can only be written as a placeholder that is filled in later by
        // seeking back, so it needs random access.
        if (size == -1 && !randomAccessArchive()) {
            throw new Exception("Arcitecta Archive Format only supports entries of a known size. Cannot add " + name);
        }
        // Runs before the entry is written, so the header always precedes the first begin marker.
        initialize();
        // Captured before the begin marker, so the offset table points at the marker itself.
        _eoff = _os.position();
        _os.writeLong(TYPE_BEGIN_ENTRY);
        _os.writeUTF(name);
        _os.writeUTF(type);
        _os.writeBoolean(DIRECTORY_TYPE.equals(type));
        _size = size;
        if (size == -1 && randomAccessArchive()) {
            // The position is taken just before the placeholder long, so endOfEntry can overwrite
            // exactly that field.
            startOfEntrySizeField(_os.position());
        }
        _os.writeLong(size);
        // A known size caps the data: for example, a declared size of 100 makes the 101st byte
        // fail in write(). Unknown sizes get no practical cap.
        long maxSize = size == -1 ? Long.MAX_VALUE : size;
        _os.startOfData(maxSize);
    }

    public boolean randomAccessArchive() {
        return _randomAccess;
    }

    /**
     * Subclasses are expected to override this method.
     */
    protected long position() throws IOException {
        throw new IOException("Positioning not supported");
    }

    /**
     * Subclasses are expected to override this method.
     */
    protected void seekTo(long pos) throws IOException {
        throw new IOException("Cannot seek - not a random access archive.");
    }

    protected void startOfEntrySizeField(long pos) throws IOException {
        _spos = pos;
    }

    /**
     * Saves the current position, jumps back to the size placeholder, writes the real size and
     * returns, so the end marker still follows the data.
     */
    protected void endOfEntry(long size) throws IOException {
        long pos = _os.position();
        flushAndSeek(_spos);
        _os.writeLong(size);
        flushAndSeek(pos);
    }

    private void flushAndSeek(long pos) throws IOException {
        // Buffered bytes are flushed before moving. seekTo moves the subclass's file, and
        // setPosition moves the LongOutputStream and the tracked position.
        _os.flush();
        seekTo(pos);
        _os.setPosition(pos);
    }

    @Override
    public void end() throws Throwable {
        // Draining the deflater must come first, so the CRC and size cover every byte before the
        // end marker is written.
        _os.endOfData();
        long csum = _os.checkSum();
        long size = _os.size();
        if (_size != -1) {
            // Overruns are already rejected in write(), so this catches short entries: for
            // example, declaring 10 bytes and writing 7 throws here.
            if (_size != size) {
                throw new Exception("Insufficient data written for archive entry. Expected " + _size + " byte(s), " + size
                        + " byte(s) written");
            }
        } else {
            endOfEntry(size);
        }
        _os.writeLong(TYPE_END_ENTRY);
        _os.writeLong(csum);
        if (randomAccessArchive()) {
            // An entry's offset is recorded only once the entry is complete.
            addRatEntry();
        }
    }

    private void addRatEntry() throws IOException {
        // For example, the 10000th entry fills index 9999 and makes _ridx 10000. The table is then
        // saved and the index reset, so the next entry starts a new table.
        _rat[_ridx++] = _eoff;
        if (_ridx < RAT_TABLE_SIZE) {
            return;
        }
        saveRatTable();
        _ridx = 0;
    }

    private void saveRatTable() throws IOException {
        // No table is written when no offsets are pending, so close() after a full table adds
        // nothing extra.
        if (_ridx == 0) {
            return;
        }
        long pos = _os.position();
        // Back-patches the previous guard (the header's, or the last table's next pointer) with
        // this table's position, linking all tables from the header onward.
        flushAndSeek(_tocPos); // Go to the last TOC guard field
        _os.writeLong(pos);
        flushAndSeek(pos);
        _os.writeLong(TYPE_BEGIN_RAT);
        _os.writeInt(1);
        // This new guard becomes the patch target when the next table is saved.
        _tocPos = _os.position(); // store the position of the last TOC guard field
        // We write -1 because we don't know the position of the next TOC yet.
        _os.writeLong(-1L);
        _os.writeInt(_ridx);
        for (int i = 0; i < _ridx; i++) {
            _os.writeLong(_rat[i]);
        }
        _os.writeLong(TYPE_END_RAT);
    }

    @Override
    public long max() {
        return Long.MAX_VALUE;
    }

    @Override
    public String[] mimeTypes() {
        return new String[] { MIME_TYPE };
    }

    @Override
    public long min() {
        return 0;
    }

    @Override
    public OutputStream stream() {
        return _os;
    }

    @Override
    public void close() throws IOException {
        saveRatTable();      // Pick up any last bits
        _os.writeLong(-1L);  // Closing guard.
        _os.close();
    }

    /**
     * Runs only once. It writes the magic number, version, current date, meta (empty when null)
     * and level, followed by a -1 guard that the first saved table replaces.
     */
    private void initialize() throws Throwable {
        if (_init) {
            return;
        }
        _os.writeLong(MAGIC_NUMBER);
        _os.writeInt(VERSION);
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        _os.writeUTF(df.format(SystemClock.currentDateAndTime()));

        if (_meta == null) {
            _os.writeUTF("");
        } else {
            _os.writeUTF(_meta);
        }
        _os.writeInt(_level);
        // Points the first saveRatTable call at the header's guard.
        _tocPos = _os.position();
        _os.writeLong(-1L); // Ensure at least something is there.
        _init = true;
    }

    /**
     * Counts every byte sent to the wrapped stream in _pos. During entry data, the CRC and _size
     * count uncompressed bytes, while _pos counts the compressed bytes actually written.
     */
    private static class ArchiveOutputStream extends OutputStream {

        private OutputStream _os;
        private CRC32 _crc;
        private Deflater _def;
        private boolean _deflating;
        private long _size;
        private long _max;
        private long _pos;
        private byte[] _bb;

        public ArchiveOutputStream(OutputStream os, int level) {
            _os = os;
            // -1 means no data limit is active; startOfData sets the real cap.
            _max = -1;
            _pos = 0;
            _crc = new CRC32();
            // Level 0 creates no Deflater, so data is copied straight through.
            if (level == 0) {
                _def = null;
                _deflating = false;
            } else {
                _def = new Deflater(level);
                _deflating = false;
            }
            // One scratch buffer serves encoded numbers and deflate output, so calls must not
            // interleave.
            _bb = new byte[1024];
        }

        public void writeInt(int value) throws IOException {
            // The encoded length comes back from DataIo, so _pos advances by the bytes actually
            // produced.
            int length = DataIo.writeInt(_bb, 0, value);
            _os.write(_bb, 0, length);
            _pos += length;
        }

        public long position() throws IOException {
            return _pos;
        }

        public boolean canSeek() {
            // Only a LongOutputStream that itself reports seeking counts; any other stream is
            // treated as sequential.
            if (_os instanceof LongOutputStream) {
                LongOutputStream los = (LongOutputStream) _os;
                return los.canSeek();
            } else {
                return false;
            }
        }

        private void checkPosition() throws IOException {
            if (_pos != streamPosition()) {
                throw new AssertionError("Not good!");
            }
        }

        private long streamPosition() throws IOException {
            LongOutputStream los = (LongOutputStream) _os;
            return los.position();
        }

        public void setPosition(long pos) throws IOException {
            // Requires the wrapped stream to be a LongOutputStream; the cast fails for any other
            // stream.
            LongOutputStream los = (LongOutputStream) _os;
            los.seekTo(pos);
            _pos = pos;
        }

        public void writeBoolean(boolean value) throws IOException {
            // Writes straight to the wrapped stream, so the flag is never counted in the CRC or
            // the data size.
            if (value) {
                _os.write(1);
            } else {
                _os.write(0);
            }
            _pos += 1;
        }

        public void writeUTF(String text) throws IOException {
            // A null string is written as length 0, the same bytes as an empty string.
            if (text == null) {
                writeInt(0);
            } else {
                byte[] utf = text.getBytes("UTF-8");
                writeInt(utf.length);
                if (utf.length > 0) {
                    _os.write(utf, 0, utf.length);
                    _pos += utf.length;
                }
            }
        }

        public void writeLong(long v) throws IOException {
            int length = DataIo.writeLong(_bb, 0, v);
            _os.write(_bb, 0, length);
            _pos += length;
        }

        public long checkSum() {
            return _crc.getValue();
        }

        public void startOfData(long maxSize) {
            // Each entry starts with a fresh size count, cap and CRC.
            _size = 0;
            _max = maxSize;
            _crc.reset();
            if (_def != null) {
                _deflating = true;
                // The one Deflater is reset per entry, so each entry's data is a separate deflate
                // stream.
                _def.reset();
            }
        }

        public long size() {
            return _size;
        }

        public void endOfData() throws IOException {
            _max = -1;
            if (_deflating) {
                // finish() followed by a drain pushes out the deflater's trailing bytes before the
                // entry is closed.
                _def.finish();
                flushCompressedBytes();
                _deflating = false;
            }
        }

        @Override
        public void write(int value) throws IOException {
            // A single byte goes through the array path, so it is checked, checksummed and counted
            // like any other data.
            write(new byte[] { (byte) value }, 0, 1);
        }

        private long flushCompressedBytes() throws IOException {
            long nb = 0L;
            // Repeatedly deflates into the shared _bb buffer and writes the output until deflate
            // returns 0, advancing _pos by the compressed bytes.
            int ncb = _def.deflate(_bb, 0, _bb.length);
            while (ncb > 0) {
                _os.write(_bb, 0, ncb);
                _pos += ncb;
                nb += ncb;
                ncb = _def.deflate(_bb, 0, _bb.length);
            }
            return nb;
        }

        @Override
        public void write(byte[] buffer, int off, int length) throws IOException {
            if (length == 0) {
                return;
            }
            // For example, with _max 100 and _size 98, a 5-byte write gives 103, which is over
            // 100. It throws before any byte is checksummed or written.
            if ((_max != -1) && (_size + length) > _max) {
                throw new IOException("Attempt to write past the declared length for archive entry - declared length is: "
                        + _max);
            }
            // The checksum covers the uncompressed input, whether or not it is deflated.
            _crc.update(buffer, off, length);
            if (_deflating) {
                _def.setInput(buffer, off, length);
                // The output written here may be shorter than the input or even empty, which is
                // why only _size, not _pos, grows by length.
                flushCompressedBytes();
                _size += length;
            } else {
                _os.write(buffer, off, length);
                _size += length;
                _pos += length;
            }
        }

        @Override
        public void close() throws IOException {
            _os.close();
        }
    }

}
