package arc.streams;

import arc.io.IoInstrumentation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for the InputStream classes to add a few methods.
 */
public abstract class LongInputStream extends InputStream {

	/**
	 * Long.MIN_VALUE marks an unset modification time, so that value cannot be stored as a real
	 * one.
	 */
	private long _modTime;
	private String _type;
	private String _typeExt;
	private String _source;
	private Long _csum;
	private String _store;
	private IoPerformanceHints _phs;
	private IoInstrumentation _ioi;

	public LongInputStream() {
		super();
		_modTime = Long.MIN_VALUE;
		_type = null;
		_typeExt = null;
		_source = null;
		_csum = null;
		_store = null;
		_phs = null;
		_ioi = null;
	}

	/**
	 * To differentiate from undefined length streams.
	 */
	public boolean isSizedStream() {
		return true;
	}

	/**
	 * Tells if there is data available on the stream.
	 */
	public boolean hasData() {
		// Only a sized stream with zero length reports no data. This looks at length, not at what
		// is left to read, and a stream of unknown size always reports true.
		if (isSizedStream()) {
			if (length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns an (optional) estimate of units left that can be read from this
	 * input stream without blocking.
	 * 
	 * @return Estimate of the remaining number of units that can be read from
	 *         this stream without blocking.
	 * @exception IOException
	 *                If an I/O error has occurred.
	 */
	@Override
	public int available() throws IOException {
		// remaining() might return -1 or values > 2^31
		long remaining = remaining();
		if (remaining > Integer.MAX_VALUE) {
			return (Integer.MAX_VALUE);
		} else {
			// A -1 from remaining() passes through as -1. Values above Integer.MAX_VALUE are
			// clamped, e.g. 5,000,000,000 gives 2,147,483,647.
			return ((int) remaining);
		}
	}

	/**
	 * Returns an estimate of units left that can be read from this input stream
	 * without blocking.
	 */
	public abstract long remaining();

	/**
	 * Returns the size of the stream (or -1)
	 */
	public abstract long length();

	/**
	 * Tells if this input stream is seekable to arbitrary position.
	 */
	public boolean canSeek() {
		return false;
	}

	/**
	 * Tells If this input stream can be duplicated.
	 */
	public boolean canDuplicate() {
		return false;
	}

	/**
	 * Return a copy (duplicate) of this stream. Starts at same offset and has
	 * same length.
	 */
	public LongInputStream duplicate() throws Throwable {
		// This default always throws, so callers should check canDuplicate() first.
		throw new Exception("Cannot duplicate stream");
	}

	/**
	 * Seeks to a position of the stream. Returns new position
	 */
	public long seek(long pos) throws IOException {
		throw new IOException("Seeking not supported");
	}
	
	/**
	 * Returns current position of the stream or -1 if not supported
	 */
	public long position() throws IOException {
		// -1 means the position is unknown.
		return(-1);
	}

	/**
	 * Stream Modification Time management.
	 */
	public boolean hasModificationTime() {
		if (_modTime == Long.MIN_VALUE) {
			return (false);
		} else {
			return (true);
		}
	}

	public long modificationTime() {
		return (_modTime);
	}

	public void setModificationTime(long time) {
		_modTime = time;
	}

	/**
	 * Stream Content Type management.
	 */
	public String type() {
		return (_type);
	}

	public void setType(String type) {
		_type = type;
	}

	/**
	 * Stream Checksum management
	 */
	public boolean hasCheckSum() {
		return (_csum != null);
	}

	public Long checkSum() throws Throwable {
		return (_csum);
	}

	public void setCheckSum(Long csum) {
		_csum = csum;
	}

	/**
	 * Stream Content Type management.
	 */
	public String typeExt() {
		return (_typeExt);
	}

	public void setTypeExt(String ext) {
		_typeExt = ext;
	}

	/**
	 * This is a one-shot optimization method. It informs the stream that
	 * whatever data was read might be discarded. Does nothing by default.
	 */
	public void setDiscardOnRead() throws Throwable {
	}

	/**
	 * Reads remaining content on stream and discards it.
	 */
	public void discard() throws Throwable {
		// skip() may skip less than asked, hence the loop. It stops as soon as available() reports
		// 0 or -1.
		while (available() > 0) {
			skip(available());
		}
	}

	public boolean isSourcedLocally() {
		return (false);
	}

	/**
	 * Returns the file backing this stream, or null by default.
	 */
	public File file() {
		return (null);
	}

	public void setDeleteOnClose(boolean delete) {
	}

	public IoPerformanceHints performanceHints() {
		return (_phs);
	}

	public void setPerformanceHints(IoPerformanceHints phs) {
		_phs = phs;
	}

	public IoInstrumentation instrumentation() {
		return (_ioi);
	}

	public void setInstrumentation(IoInstrumentation ioi) {
		_ioi = ioi;
	}

	/**
	 * The store this stream originates from.
	 */
	public String store() {
		return (_store);
	}

	public void setStore(String store) {
		_store = store;
	}
}
