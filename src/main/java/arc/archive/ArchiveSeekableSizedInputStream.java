/*
 * Wraps an entry stream with its known length and makes it seekable. A forward seek goes through
 * the current stream. A backward seek, or a forward seek that falls short, closes the stream and
 * reopens the entry from its source.
 */
package arc.archive;

import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;

import java.io.IOException;

public class ArchiveSeekableSizedInputStream extends SizedInputStream {

    private ArchiveInputSource _source;

    public ArchiveSeekableSizedInputStream(ArchiveInputSource source,
            LongInputStream is) throws Throwable {
        super(is, is.length());
        _source = source;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public long seek(long offset) throws IOException {
        // Example: at position 100, seek(500) tries the forward path, while seek(50) goes straight
        // to reopening.
        if (offset >= super.position()) {
            long pos = super.seek(offset);
            if (pos == offset) {
                return pos;
            }
        }
        // Seeking backwards (or a failed forward seek) requires reopening
        // the entry from its source.
        close();
        long openOffset = offset;
        LongInputStream is = _source.openInputStream();
        super.reopen(is, openOffset);
        return super.seek(offset);
    }

}
