/*
 * Presents a file on disk as a zip archive, opened through the registry under the zip factory's
 * default type.
 */
package arc.archive;

import arc.archive.types.zip.ZipArchiveFactory;
import arc.mime.MimeTypeFactory;
import arc.streams.LongInputStream;

import java.io.File;

public class ArchiveFileZip extends ArchiveFile {

    public ArchiveFileZip(File f, boolean delete) {
        super(f, delete);
    }

    @Override
    public LongInputStream convertToStream(@SuppressWarnings("unused") int clevel) throws Throwable {
        LongInputStream is = stream();
        is.setType(ZipArchiveFactory.DEFAULT_TYPE);
        return is;
    }

    @Override
    public ArchiveInput open() throws Throwable {
        LongInputStream is = stream();
        try {
            return ArchiveRegistry.createInput(is, MimeTypeFactory.autoCreate(ZipArchiveFactory.DEFAULT_TYPE));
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
