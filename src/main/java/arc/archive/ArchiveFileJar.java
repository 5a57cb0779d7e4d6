/*
 * Presents a file on disk as a jar archive, opened through the registry under the jar factory's
 * default type.
 */
package arc.archive;

import arc.archive.types.jar.JarArchiveFactory;
import arc.mime.MimeTypeFactory;
import arc.streams.LongInputStream;

import java.io.File;

public class ArchiveFileJar extends ArchiveFile {

    public ArchiveFileJar(File f, boolean delete) {
        super(f, delete);
    }

    @Override
    public LongInputStream convertToStream(@SuppressWarnings("unused") int clevel) throws Throwable {
        LongInputStream is = stream();
        is.setType(JarArchiveFactory.DEFAULT_TYPE);
        return is;
    }

    @Override
    public ArchiveInput open() throws Throwable {
        LongInputStream is = stream();
        try {
            return ArchiveRegistry.createInput(is, MimeTypeFactory.autoCreate(JarArchiveFactory.DEFAULT_TYPE));
        } catch (Throwable t) {
            // The stream is closed when opening fails, which also deletes the file when the
            // archive was created with delete set.
            is.close();
            throw t;
        }

    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
