/*
 * Wraps an already-open stream of known MIME type as an Archive. convertToStream hands back that
 * same stream and ignores the level, open reads it through the registry, and discard closes it. It
 * never reports itself empty.
 */
package arc.archive;

import arc.mime.MimeType;
import arc.streams.LongInputStream;

public class ArchiveStream implements Archive {
    public ArchiveStream(LongInputStream is, MimeType mt) {
        _is = is;
        _mt = mt;
    }

    public LongInputStream convertToStream(int clevel) throws Throwable {
        return _is;
    }

    public void discard() throws Throwable {
        _is.close();
    }

    public ArchiveInput open() throws Throwable {
        return ArchiveRegistry.createInput(_is, _mt);
    }

    public boolean isEmpty() {
        return false;
    }

    private LongInputStream _is;
    private MimeType _mt;
}
