package arc.archive.ca.impl.io;

import arc.archive.ArchiveInput;
import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.mime.MimeType;
import arc.streams.LongInputStream;
import arc.streams.NullInputStream;
import arc.utils.AbortCheck;
import arc.utils.StringUtil;

import java.io.IOException;

public class ArchiveEntry implements ArchiveInput.Entry {
	private ArchiveReader _ar;
	private Chunk _c;
	private boolean _empty;
	private ArchiveEntryInputStream _s;
	private boolean _streamRequested;
	private volatile boolean _closed;
	private Throwable _error;

	public ArchiveEntry(ArchiveReader ar, Chunk c) {
		_ar = ar;
		_c = c;
		_empty = _c.firstAndLast();
		_s = null;
		_streamRequested = false;
	}

	@Override
	public String name() {
		return _c.entry().path();
	}

	@Override
	public String mimeType() {
		MimeType mt = _c.entry().type();
		if (mt == null) {
			return null;
		}
		return mt.name();
	}

	@Override
	public long size() {
		return _c.entry().size();
	}

	private synchronized ArchiveEntryInputStream streamIfAlreadyRequested() throws Throwable {
		if (_empty) {
			return null;
		}
		// The first caller claims the request and returns null so that it goes on to build the
		// stream itself.
		if (!_streamRequested) {
			_streamRequested = true;
			return null;
		}

		// Another thread is creating the stream; wait until it is set, closed or fails.
		while (_s == null) {
			if (_closed) {
				throw new IOException("Attempt to request archive stream that is already closed");
			}
			try {
				wait();
			} catch (Throwable e) {
				// ignore
			}
			if (_error != null) {
				throw _error;
			}
		}
		return _s;
	}

	/**
	 * Clears the claim so a later caller may try again, and wakes any waiters so they rethrow the
	 * error.
	 */
	private synchronized void setErrorWhenRequestingStream(Throwable error) {
		_streamRequested = false;
		_error = error;
		notifyAll();
	}

	private synchronized void setStream(ArchiveEntryInputStream s) {
		_s = s;
		notifyAll();
	}

	@Override
	public LongInputStream stream() throws Throwable {
		ArchiveEntryInputStream is = streamIfAlreadyRequested();
		if (is != null) {
			return is;
		}
		try {
			// An empty entry still has its only chunk handed on before an empty stream is
			// returned.
			if (_empty) {
				_ar.produce(_c);
				return new NullInputStream(0);
			}

			// Holds at most 4 chunks ahead of the reader, which makes the producing side block on
			// a slow reader.
			final ArchiveEntryInputStream s = new ArchiveEntryInputStream(this, 4) {
				@Override
				public void close() throws IOException {
					super.close();
					// Discard whatever is left of this entry in the archive
					_ar.discardAll(_c);
				}
			};

			// Set before the chunks are produced (by another thread), as consume() drops chunks
			// that arrive while there is no stream.
			setStream(s);
			_ar.produceAll(_c, new AbortCheck() {

				@Override
				public boolean hasBeenAborted() {
					return closed();
				}

			}, new ArchiveReader.ErrorHandler() {

				@Override
				public void setError(Throwable t) {
					if (s != null) {
						s.setError(t);
					}
				}
			});
			return s;

		} catch (Throwable t) {
			setErrorWhenRequestingStream(t);

			throw t;
		}
	}

	public boolean streamHasBeenConsumed() {
		if (_streamRequested) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isDirectory() {
		// Reads the directory flag from the mime type, not from the entry's own isDirectory flag.
		return StringUtil.equals(_c.entry().mimeType(), "//DIRECTORY//");
	}

	public void consume(Chunk c) throws IOException {
		// Chunks that arrive before the stream exists or after close are dropped.
		ArchiveEntryInputStream s = _s;
		if (s != null) {
			s.add(c);
		}
	}

	private boolean closed() {
		return _closed;
	}

	public synchronized void close() throws IOException {
		if (_s == null) {
			return;
		}
		_closed = true;
		_s.close();
		_s = null;
		notifyAll();
	}

	public void passThroughTo(final long id, Consumer c) throws Throwable {
		// If we have already read the first chunk of this then we can either
		// send it on or read the rest of the chunks which might include
		// the only remaining chunk
		if (_c != null) {
			if (!_c.haveData()) {
				_ar.readData(_c);
			}
			consume(id, _c, c);
			if (_c.last()) {
				// We're done
				return;
			}
			// Seems like we have more to do
			_c = null;
		}
		Chunk cc = _ar.next(ArchiveReader.ChunkDataAction.READ);
		while (cc != null) {
			consume(id, cc, c);
			if (cc.last()) {
				break;
			}
			cc = _ar.next(ArchiveReader.ChunkDataAction.READ);
		}
	}

	private void consume(long id, Chunk c, Consumer consumer) throws Throwable {
		// The chunk's data buffers are shared with the clone, not copied.
		Chunk cc = c.clone(id); // Get a chunk with the correct entry Id
		cc.setData(c.transformType(), c.data(), c.length());
		if (c.haveCRC()) {
			cc.setCRC(c.crc());
		}
		consumer.consume(cc, new AbortCheck() {

			@Override
			public boolean hasBeenAborted() {
				return closed();
			}

		});
	}

	public void skipAllRemaining() throws Throwable {
		// Once a stream has been requested, its close discards the remainder, so nothing is
		// skipped here.
		if (_streamRequested) {
			return;
		}
		_ar.skipAll(_c);
	}
}
