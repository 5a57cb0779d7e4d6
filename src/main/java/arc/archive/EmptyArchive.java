/*
 * A stateless Archive with no content: open and convertToStream return null and discard does
 * nothing, so the single INSTANCE can be shared.
 */
package arc.archive;

import arc.streams.LongInputStream;

public class EmptyArchive implements Archive {

    public static final Archive INSTANCE = new EmptyArchive();

    public ArchiveInput open() throws Throwable {
        return null;
    }

    public void discard() throws Throwable {
        // do nothing
    }

    public LongInputStream convertToStream(int clevel) throws Throwable {
        return null;
    }

    public boolean isEmpty() {
        return true;
    }

}
