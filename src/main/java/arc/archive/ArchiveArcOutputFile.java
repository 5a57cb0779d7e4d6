/*
 * Writes the archive to a local file opened for reading and writing, always with random access.
 * Entry sizes and offset tables are back-patched by seeking the RandomAccessFile.
 */
package arc.archive;

import arc.streams.RandomFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ArchiveArcOutputFile extends ArchiveArcOutput {

    private RandomAccessFile _raf;

    public ArchiveArcOutputFile(File f, int level) throws Throwable {
        this(f, level, null);
    }

    public ArchiveArcOutputFile(File f, int level, String meta) throws Throwable {
        this(new RandomAccessFile(f, "rw"), level, meta);
    }

    private ArchiveArcOutputFile(RandomAccessFile raf, int level, String meta) throws Throwable {
        super(new RandomFileOutputStream(raf), level, meta, true);
        _raf = raf;
        // Truncating after the superclass constructor is fine because the header is only written
        // when the first entry begins.
        raf.setLength(0);
    }

    @Override
    public void close() throws IOException {
        // The superclass writes the pending offset table and closing guard first; the file is
        // closed afterwards.
        super.close();
        _raf.close();
    }

    @Override
    public boolean randomAccessArchive() {
        return true;
    }

    @Override
    protected void seekTo(long pos) throws IOException {
        _raf.seek(pos);
    }

    @Override
    protected long position() throws IOException {
        return _raf.getFilePointer();
    }

}
