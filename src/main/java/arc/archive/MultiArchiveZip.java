package arc.archive;

import java.io.OutputStream;

/**
 * A MultiArchive that writes its combined output as a ZIP through ArchiveZipOutput at the given
 * compression level.
 */
public class MultiArchiveZip extends MultiArchive {

    public MultiArchiveZip() {
        super();
    }

    @Override
    protected ArchiveOutput createOutput(OutputStream os, int clevel)
            throws Throwable {
        return new ArchiveZipOutput(os, clevel);
    }

}
