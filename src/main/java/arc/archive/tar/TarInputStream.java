package arc.archive.tar;

import arc.streams.SizedInputStream;
import arc.streams.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Input stream decoding a tar archive.
 */
public class TarInputStream
  extends InputStream
{
	private InputStream _is;
	private byte[]      _header = new byte[512];
	// Global PAX header, applied to all following entries.
	private PaxHeader   _ph = null;
	private TarEntry    _te = null;
	private boolean     _eos = false; // End-Of-Stream

	/**
	 * Constructor.
	 *
	 * @param is Input stream to decode.
	 */
	public TarInputStream(InputStream is) { _is = is; }

	/**
	 * Makes available the next entry in the archive.
	 * If current entry has not been fully read it is discarded.
	 *
	 * @return The next entry in the archive.
	 * @throws IOException
	 */
	public TarEntry next()
	  throws IOException
	{
		if (_eos)
			return null;

		// A per-entry header from an 'x' block replaces this local copy only for the entry that
		// follows; a global one also becomes _ph for later calls.
		PaxHeader ph = _ph;
		String longName = null;
		if (_te != null) {
			_te.discard();
			_te = null;
		}

		while (_te == null) {
			StreamUtil.readFully(_is, _header);
			// A single zero block is skipped; the block after it is parsed as a header.
			if (TarFileHeader.isNull(_header)) {
				StreamUtil.readFully(_is, _header); // a single empty block is skipped
				if (TarFileHeader.isNull(_header)) {
					_eos = true; // two concatenated 512 byte empty blocks indicate end-of-stream
					return null;
				}
			}
			Charset cs = null;
			String   path = null;
			Long     size = null;
			Date    mtime = null;
			if (ph != null) {
				path  = ph.path();
				size  = ph.size();
				mtime = ph.modifyTime();
				cs    = ph.charSet();
			}
			// A GNU long name record gives the whole path of the header that follows it only.
			if (longName != null)
				path = longName;
			longName = null;

			// Values from a PAX header override the matching fields of the ustar header.
			TarFileHeader header = new TarFileHeader(_header, path, size, mtime, cs);
			// Entry types other than file and directory produce no entry and the loop reads the next
			// header; the data of those not read here (PAX and GNU long name) is skipped.
			switch (header.type()) {
			case DIRECTORY:
				_te = new TarEntry(header, null, null);
				break;
			case FILE:
				_te = new TarEntry(header, new SizedInputStream(_is, header.size()), _is);
				break;
			case FILE_PAX:
			case FILE_GLOBAL_PAX:
				TarEntry te = new TarEntry(header, new SizedInputStream(_is, header.size()), _is);
				// The PAX data is consumed here, and the loop continues so the following header
				// becomes the returned entry.
				ph = PaxHeader.parse(te.stream());
				te.discard();
				if (header.type().equals(TarEntryType.FILE_GLOBAL_PAX))
					_ph = ph;
				break;
			case GNU_LONG_NAME:
				TarEntry le = new TarEntry(header, new SizedInputStream(_is, header.size()), _is);
				byte[] name = le.stream().readAllBytes();
				longName = TarDataIo.parseNullTerminatedString(name, 0, name.length, cs);
				le.discard();
				break;
			default:
				new TarEntry(header, new SizedInputStream(_is, header.size()), _is).discard();
				ph = _ph; // a per-entry PAX header held for this skipped entry only
				break;
			 }
		}

		return _te;
	}

	@Override public void close() throws IOException { _is.close();            }
	/**
	 * Reading before any next() call, or after end of stream, has no current entry.
	 */
	@Override public int  read()  throws IOException { return _te.stream().read();          }
	@Override public int  read(byte[] b, int off, int len) throws IOException { return _te.stream().read(b, off, len); }
}
