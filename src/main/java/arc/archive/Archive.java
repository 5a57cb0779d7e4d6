/*
 * Declares an archive that reports whether it is empty, can be opened for entry reading or
 * discarded, and can be converted into a stream of a given numeric format.
 */
package arc.archive;

import arc.streams.LongInputStream;

public interface Archive {
    boolean isEmpty();

    ArchiveInput open() throws Throwable;

    void discard() throws Throwable;

    LongInputStream convertToStream(int format) throws Throwable;
}
