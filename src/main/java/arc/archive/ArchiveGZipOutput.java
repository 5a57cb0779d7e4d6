/*
 * Writes one gzip-compressed stream and no per-entry headers. Callers write content straight to
 * stream(), and begin and end do nothing, so each entry's name, type and size are dropped. min and
 * max both report one entry, since a gzip holds exactly one item.
 */
package arc.archive;

import arc.clock.SystemClock;

import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class ArchiveGZipOutput extends ArchiveOutput {

    public static final String MIME_TYPE = "application/x-gzip";

    private GZIPOutputStream _out;
    private Date _date;

    public ArchiveGZipOutput(OutputStream out) throws Throwable {
        _out = new GZIPOutputStream(out);
        _date = SystemClock.currentDateAndTime();
    }

    @Override
    public OutputStream stream() {
        return _out;
    }

    @Override
    public void begin(String type, String name, long size) throws Throwable {
        // Nothing to do
    }

    @Override
    public void end() throws Throwable {
        // Nothing to do
    }

    @Override
    public void close() throws Throwable {
        // finish writes the remaining compressed data and trailer before close. Nulling the field
        // makes a second close do nothing, but stream() then returns null.
        if (_out != null) {
            _out.finish();
            _out.close();
            _out = null;
        }
    }

    @Override
    public String[] mimeTypes() {
        return (new String[] { MIME_TYPE });
    }

    /**
     * GZip only supports 1 item
     */
    @Override
    public long min() {
        return 1;
    }

    /**
     * GZip only supports 1 item
     */
    @Override
    public long max() {
        return 1;
    }


}
