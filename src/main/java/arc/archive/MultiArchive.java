/*
 * Combines several archives into one. open opens each member in order and chains the non-null
 * inputs into a MultiArchiveInput. convertToStream copies every non-directory entry into a temp
 * file written by the subclass's createOutput. It returns a stream over that file that deletes it
 * on close. It also calls discard on every member whether it succeeds or fails.
 */
package arc.archive;

import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.utils.FileUtil;
import arc.utils.ListUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

public abstract class MultiArchive implements Archive {

    private List<Archive> _archives;

    public MultiArchive() {
        _archives = new Vector<Archive>();
    }

    public void add(Archive a) throws Throwable {
        _archives.add(a);
    }

    public final boolean isEmpty() {
        return _archives.isEmpty();
    }

    @Override
    public LongInputStream convertToStream(int clevel) throws Throwable {
        // With no members it returns null at once: no temp file is made and discard is not called.
        if (ListUtil.isEmpty(_archives)) {
            return null;
        }
        ArchiveInput ain = open();
        try {
            File f = File.createTempFile("arc", "mar");
            try {
                ArchiveOutput os = createOutput(new FileOutputStream(f),
                        clevel);
                try {
                    for (ArchiveInput.Entry e = ain.next(); e != null; e = ain
                            .next()) {
                        if (!e.isDirectory()) {
                            os.add(null, e.name(), e.stream());
                        }
                    }
                } finally {
                    // Closing in finally writes the output's trailer before the file is read back,
                    // and also runs if copying throws.
                    os.close();
                }
                LongFileInputStream fis = new LongFileInputStream(f);
                fis.setDeleteOnClose(true);
                String[] mts = os.mimeTypes();
                // The output's first MIME type becomes the stream's type, for example
                // application/zip when MultiArchiveZip supplies ArchiveZipOutput.
                fis.setType(mts[0]);
                return fis;
            } catch (Throwable t) {
                // On any failure the temp file is removed before rethrowing; on success it lasts
                // until the returned stream is closed.
                FileUtil.delete(f);
                throw t;
            }
        } finally {
            ain.close();
            // Runs after both success and failure, so the members are discarded either way.
            discard();
        }
    }

    protected abstract ArchiveOutput createOutput(OutputStream os, int clevel)
            throws Throwable;

    @Override
    public void discard() throws Throwable {
        for (int i = 0; i < _archives.size(); i++) {
            Archive a = _archives.get(i);
            a.discard();
        }
    }

    @Override
    public ArchiveInput open() throws Throwable {
        List<ArchiveInput> inputs = new Vector<ArchiveInput>(_archives.size());
        try {
            for (int i = 0; i < _archives.size(); i++) {
                Archive a = _archives.get(i);
                ArchiveInput ai = a.open();
                if (ai != null) {
                    /*
                     * Some archives might return null input
                     */
                    inputs.add(ai);
                }
            }
        } catch (Throwable t) {
            // If one member fails to open, the inputs already opened are closed before the error
            // is rethrown.
            for (int i = 0; i < inputs.size(); i++) {
                ArchiveInput ai = inputs.get(i);
                ai.close();
            }
            throw t;
        }
        return new MultiArchiveInput(inputs);
    }

}
