/*
 * Resolves a path for the "archive" protocol against the archive on top of the current thread's
 * ArchiveInputStack and returns that entry's content stream.
 */
package arc.archive;

import arc.protocols.InputHandler;
import arc.streams.LongInputStream;

import java.io.IOException;

public class ArchiveInputHandler extends InputHandler {

    public LongInputStream stream(String path) throws Throwable {
        ArchiveInput ai = ArchiveInputStack.current();
        if (ai == null) {
            throw new IOException(
                    "Protocol 'archive' cannot be used in this context. There is no input archive.");
        }
        // entry() makes both names absolute, compares them ignoring case and may advance the
        // archive while searching.
        ArchiveInput.Entry ae = ai.entry(path);
        if (ae == null) {
            throw new IOException("Path '" + path + "' not found");
        }
        return ae.stream();
    }

}
