package arc.mf.client.util;

import arc.exception.TransientFailure;

import java.io.File;

/**
 * The checksum the server computed for an imported asset's content differs from the one computed
 * locally while sending the file. It is a transient failure, so the file is sent again.
 */
public class CsumMismatchException extends TransientFailure {

    public CsumMismatchException(long assetId, long localCsum, long serverCsum, File file) {
        // Both checksums are shown in hex. There is no cause.
        super("Checksum mismatch for asset " + assetId + " (file: " + file + "): local "
                + Long.toHexString(localCsum) + ", server " + Long.toHexString(serverCsum), null);
    }
}
