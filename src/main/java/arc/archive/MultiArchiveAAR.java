/*
 * A MultiArchive that writes its combined output through ArchiveArcOutput, passing false as the
 * third argument.
 */
package arc.archive;

import java.io.OutputStream;

public class MultiArchiveAAR extends MultiArchive {

    public MultiArchiveAAR() {
        super();
    }

    @Override
    protected ArchiveOutput createOutput(OutputStream os, int clevel)
            throws Throwable {
        return new ArchiveArcOutput(os, clevel, false);
    }
}
