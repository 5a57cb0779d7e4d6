package arc.archive;

import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.utils.FileUtil;

import java.io.File;

/**
 * An archive held in a file. When delete is true, discard() removes the file.
 */
public abstract class ArchiveFile implements Archive {

    private File _f;
    private boolean _delete;

    // If delete == true, then the disposal of the archive file means
    // that the underlying file should be deleted.
    public ArchiveFile(File f, boolean delete) {
        _f = f;
        _delete = delete;
    }

    /**
     * Each call opens a fresh stream over the file, carrying the delete flag.
     */
    protected LongInputStream stream() throws Throwable {
        LongFileInputStream is = new LongFileInputStream(_f);
        is.setDeleteOnClose(_delete);
        return is;
    }

    @SuppressWarnings("unused")
    public Archive convertToSingleItem(int clevel) throws Throwable {
        return this;
    }

    @Override
    public void discard() throws Throwable {
        if (_delete) {
            FileUtil.delete(_f);
        }
    }

    @Override
    public abstract ArchiveInput open() throws Throwable;

}
