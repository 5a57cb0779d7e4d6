package arc.archive;

import java.io.OutputStream;

/**
 * Takes exactly one entry (min and max are both 1) and writes it straight to the stream given at
 * construction.
 */
public class ArchiveSingleFileOutput extends ArchiveOutput {

    public long min() {
        return 1L;
    }

    public long max() {
        return 1L;
    }

    public String[] mimeTypes() {
        return null;
    } // we don't care about the type

    public void begin(String type, String name, long size) throws Throwable {
        // Note: we do not have to care about the type,
        // this class will just pass the output stream given at construction.
    }

    public OutputStream stream() {
        // Once end() has run, the stream cannot be taken again, so a second entry fails here.
        if (_used)
            throw new AssertionError("Single file output has been used");
        return _os;
    }

    public void end() throws Throwable {
        _used = true;
    }

    /**
     * Clearing the field makes a second close do nothing.
     */
    public void close() throws Throwable {
        if (_os != null) {
            _os.close();
            _os = null;
        }
    }

    public ArchiveSingleFileOutput(OutputStream os) {
        _os = os;
    }

    private boolean _used;
    private OutputStream _os;
}
