/*
 * Wraps another archive so that every entry name is placed under a given path. open returns a
 * RepathArchiveInput over the wrapped archive's input, or null if that is null. convertToStream
 * rewrites all entries, directories included, into a temp ZIP file. It returns a stream that
 * deletes that file on close. Unlike MultiArchive, it neither discards the wrapped archive nor
 * sets a type on the stream.
 */
package arc.archive;

import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

public class RepathArchive implements Archive {

    private Archive _archive;
    private String _path;

    public RepathArchive(Archive a, String path) {
        _archive = a;
        _path = path;
    }

    @Override
    public LongInputStream convertToStream(int clevel) throws Throwable {
        ArchiveInput ain = open();
        try {
            File f = File.createTempFile("arc", "rep");
            try {
                ArchiveZipOutput os = new ArchiveZipOutput(
                        new FileOutputStream(f), clevel);
                try {
                    for (ArchiveInput.Entry e = ain.next(); e != null; e = ain
                            .next()) {
                        os.add(null, e.name(), e.stream());
                    }
                } finally {
                    // Closing in finally completes the ZIP before the file is opened for reading.
                    os.close();
                }
                LongFileInputStream fis = new LongFileInputStream(f);
                fis.setDeleteOnClose(true);
                return fis;
            } catch (Throwable t) {
                // On failure the temp file is deleted before the error is rethrown.
                FileUtil.delete(f);
                throw t;
            }
        } finally {
            ain.close();
        }
    }

    @Override
    public void discard() throws Throwable {
        _archive.discard();
    }

    @Override
    public ArchiveInput open() throws Throwable {
        ArchiveInput ai = _archive.open();
        if (ai == null) {
            return null;
        }
        return new RepathArchiveInput(ai, _path);
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty in every case, whatever the wrapped archive holds.
        return false;
    }

}
