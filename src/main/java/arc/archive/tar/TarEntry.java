package arc.archive.tar;

import arc.streams.LongInputStream;
import arc.streams.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * One entry read from a tar archive: its header and a stream bounded to its data. The raw archive
 * stream is used to skip what is left of the data and its padding up to the next 512-byte block.
 */
public class TarEntry {

	private TarFileHeader   _header;
	private LongInputStream _data;
	private InputStream     _raw;

	/**
	 * @param header The entry header.
	 * @param data   Stream over the entry data, or null if the entry has no data.
	 * @param raw    The archive stream holding the data, or null if the entry has no data.
	 */
	public TarEntry(TarFileHeader header, LongInputStream data, InputStream raw) {
		_header = header;
		_data   = data;
		_raw    = raw;
	}

	public TarFileHeader header() { return _header; }

	public LongInputStream stream() { return _data; }

	/**
	 * Skips the unread data of this entry and the padding after it.
	 *
	 * @throws IOException
	 */
	public void discard()
	  throws IOException
	{
		if (_data == null)
			return;
		// The rest of the data is skipped first, so the raw stream sits right after the data when
		// the padding is skipped.
		StreamUtil.skipFully(_data, _data.remaining());
		// Padding up to the next 512-byte block. Size 1000 gives 512 - 488 = 24; size 1024 gives 0
		// because of the final % 512.
		StreamUtil.skipFully(_raw, (512 - (_header.size() % 512)) % 512);
		// Clearing the stream makes a second discard do nothing.
		_data = null;
	}
}
