package arc.archive;

import java.io.File;

/**
 * Archive input for jar files, which extends ArchiveZipFileInput.
 * 
 *
 */
public class ArchiveJarFileInput extends ArchiveZipFileInput {

    /**
     * Reading is inherited unchanged; only the reported MIME type differs.
     */
    public ArchiveJarFileInput(File f) throws Throwable {
        super(f);
    }

    @Override
    public String mimeType() {
        return ("application/jar");
    }

}
