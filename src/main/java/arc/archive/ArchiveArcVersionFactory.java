/*
 * Picks reader and writer classes for this archive format by version. Reading checks the header's
 * magic number and version to choose a reader. Writing defaults to the version-3 writer unless
 * version 2 or 3 is given explicitly.
 */
package arc.archive;

import arc.io.DataStreamIo;
import arc.mime.MimeType;
import arc.streams.LongInputStream;

import java.io.DataInputStream;
import java.io.OutputStream;

public class ArchiveArcVersionFactory {

    /**
     * Fixed at true, so version-3 archives always go to the concurrent reader.
     */
    private static final boolean USE_CONCURRENT_ARCHIVE = true;

    public static ArchiveInput createArchiveArcInput(LongInputStream is) throws Throwable {
        return createArchiveArcInput(is, null, 0);
    }

    public static ArchiveInput createArchiveArcInput(LongInputStream is, MimeType mtype, int access) throws Throwable {
        DataInputStream dis = new DataInputStream(is);
        // These reads consume the magic and version from is, so the chosen reader receives the
        // stream positioned just past them.
        long magic = DataStreamIo.readLong(dis);
        int version = DataStreamIo.readInt(dis);
        dis = null;
        if (magic != ArchiveArcOutput.MAGIC_NUMBER) {
            // A wrong magic number yields null rather than an exception, leaving callers to try
            // another format.
            return null;
        }
        if (version == 3 && USE_CONCURRENT_ARCHIVE) {
            return new arc.archive.ca.ArchiveArcInput(is, true);
        }
        return new ArchiveArcInput(is, access, true);
    }

    public static ArchiveOutput createArchiveArcOutput(OutputStream os, int level, boolean randomAccess) throws Throwable {
        return createArchiveArcOutput(os, level, null, randomAccess);
    }

    public static ArchiveOutput createArchiveArcOutput(OutputStream os, int level, String meta, boolean randomAccess)
            throws Throwable {
        // Always builds the version-3 writer and passes true for random access, whatever
        // randomAccess says.
        return new arc.archive.ca.ArchiveArcOutput(os, level, meta, true);
    }

    public static ArchiveOutput createArchiveArcOutput(int version, OutputStream os, int level, String meta, boolean randomAccess)
            throws Throwable {
        switch (version) {
        case 2:
            // Only version 2 passes randomAccess through, so that writer can still reject a stream
            // that cannot seek.
            return new ArchiveArcOutput(os, level, meta, randomAccess);
        case 3:
            return new arc.archive.ca.ArchiveArcOutput(os, level, meta, true);
        default:
            throw new Exception("Archive version must be one of [2,3]");
        }
    }

}
