/*
 * Writes archive entries into a ZIP stream wrapped around the caller's output, with a 256K buffer
 * in between. Each entry is opened by begin, written through the stream returned by stream(), and
 * closed by end, in that order. close then finishes the ZIP and closes the underlying output.
 * Every entry gets the same time, taken once when the object is built.
 */
package arc.archive;

import arc.clock.SystemClock;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveZipOutput extends ArchiveOutput {

    public static final String MIME_TYPE = "application/zip";

    private static final int BUFFER_SIZE = 256 * 1024; // 256K

    private ZipOutputStream _out;
    private Date _date;

    public ArchiveZipOutput(OutputStream out) throws Throwable {
        // Defaults to level 9, the strongest Deflater compression level.
        this(out, 9);
    }

    public ArchiveZipOutput(OutputStream out, int level) throws Throwable {
        _out = new ZipOutputStream(new BufferedOutputStream(out, BUFFER_SIZE));
        _out.setLevel(level);
        _date = SystemClock.currentDateAndTime();
    }

    public void close() throws Throwable {
        if (_out != null) {
            _out.finish();
            _out.close();
            // Clearing the field makes any later close do nothing.
            _out = null;
        }
    }

    public void end() throws Throwable {
        _out.closeEntry();
    }

    public long min() {
        return 1;
    }

    public void begin(String type, String name, long size) throws Throwable {
        ZipEntry ze = new ZipEntry(name);
        ze.setTime(_date.getTime());
        // A size of -1 or lower is treated as unknown and left unset.
        if (size > -1) {
            ze.setSize(size);
        }
        _out.putNextEntry(ze);
    }

    public long max() {
        return Integer.MAX_VALUE;
    }

    public OutputStream stream() {
        return _out;
    }

    @Override
    public String[] mimeTypes() {
        return new String[] {MIME_TYPE};
    }

}
