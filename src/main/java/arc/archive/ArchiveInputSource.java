/*
 * Reopens an entry's content from its start so a stream can seek backwards.
 */
package arc.archive;

import arc.streams.LongInputStream;

import java.io.IOException;

public interface ArchiveInputSource {

    public LongInputStream openInputStream() throws IOException;

}
