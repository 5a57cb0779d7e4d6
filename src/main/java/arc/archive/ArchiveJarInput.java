/*
 * Reads a jar with the zip reader and reports a jar MIME type instead. The access mode is passed
 * through unchanged.
 */
package arc.archive;

import arc.streams.LongInputStream;

public class ArchiveJarInput extends ArchiveZipInput {

    public ArchiveJarInput(LongInputStream in) throws Throwable {
        super(in);
    }

    public ArchiveJarInput(LongInputStream in, int access) throws Throwable {
        super(in, access);
    }

    /*
     * Return the MIME type for this archive.
     */
    @Override
    public String mimeType() {
        return ("application/jar");
    }

}
