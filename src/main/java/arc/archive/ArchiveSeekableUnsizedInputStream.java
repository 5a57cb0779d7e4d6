/*
 * Input stream over archive data that can seek both ways. Forward seeks go through the current
 * stream. A backward seek, or a forward seek that falls short, closes the stream and reopens it
 * from the source at the requested offset.
 */
package arc.archive;

import arc.streams.LongInputStream;
import arc.streams.UnsizedInputStream;

import java.io.IOException;

public class ArchiveSeekableUnsizedInputStream extends UnsizedInputStream {

	private ArchiveInputSource _source;

	public ArchiveSeekableUnsizedInputStream(ArchiveInputSource source, LongInputStream is)
			throws Throwable {
		super(is);
		_source = source;
	}

	@Override
	public boolean canSeek() {
		return true;
	}

	@Override
	public long seek(long offset) throws IOException {
		if (offset >= super.position()) {
			long pos = super.seek(offset);
			if (pos == offset)
				return pos;
		}
		// Cannot move backwards in the current stream: reopen from the source.
		close();
		super.reopen(_source.openInputStream(), offset);
		return super.seek(offset);
	}
}
