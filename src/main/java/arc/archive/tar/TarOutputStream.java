package arc.archive.tar;

import arc.utils.Path;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * Output stream to write a tar archive.
 */
public class TarOutputStream
  extends OutputStream
{
	/**
	 * Output stream for an entry in the archive.
	 */
	private static class EntryOutputStream
	  extends OutputStream
	{
		private OutputStream _os;
		private long         _length;

		/**
		 * Constructor.
		 *
		 * @param os Output stream in which to write the entry.
		 */
		public EntryOutputStream(OutputStream os) { _os = os; }

		/**
		 * Returns the number of bytes written.
		 *
		 * @return Number of bytes written.
		 */
		public long length() { return _length; }

		@Override
		public void write(int b)
		  throws IOException
		{
			_os.write(b);
			_length++;
		}

		@Override
		public void write(byte[] b, int off, int length)
		  throws IOException
		{
			_os.write(b, off, length);
			_length += length;
		}
	}

	private OutputStream    _os;
	private byte[]          _header = new byte[512];
	private byte[]          _padding = new byte[512];
	private EntryOutputStream _eos;

	/**
	 * Constructor.
	 *
	 * @param os Stream in which to write the tar archive.
	 */
	public TarOutputStream(OutputStream os) { _os = os; }

	/**
	 * Begins a new entry in the tar archive.
	 *
	 * @param path       The path of the saved file.
	 * @param size       The length in bytes of the file to save.
	 * @param modifyTime The last modify time in Unix time (millis).
	 * @throws IOException
	 */
	public void beginFileEntry(String path, long size, Long modifyTime)
	  throws IOException
	{
		// modifyTime is in milliseconds; save() divides by 1000 to store seconds.
		beginFileEntry(path, size, (modifyTime == null) ? null : new Date(modifyTime));
	}

	/**
	 * Begins a new entry in the tar archive.
	 *
	 * @param path       The path of the saved file.
	 * @param size       The length in bytes of the file to save.
	 * @param modifyTime The last modify time.
	 * @throws IOException
	 */
	public void beginFileEntry(String path, long size, Date modifyTime)
	  throws IOException
	{
		// Leading slashes are removed before the length check, so "/a" counts as one character.
		while (path.startsWith("/"))
			path = path.substring(1); // no leading slashes stored
		// For a path the name and prefix fields cannot hold, or over 8 GiB - 1 bytes, a PAX entry
		// carrying the real value is written first; the ustar header below still holds a truncated
		// name and whatever size fits.
		if (!TarFileHeader.fitsHeader(path) || size > TarFileHeader.MAX_FILE_SIZE)
			insertPaxHeader(path, size);

		TarFileHeader header = new TarFileHeader();
		header.setType(TarEntryType.FILE);
		header.setPath(path);
		header.setSize(size);
		header.setModifyTime(modifyTime);
		header.save(_header);

		_os.write(_header);
		_eos = new EntryOutputStream(_os);
	}

	/**
	 * Begins a directory entry (no data) in the tar archive.
	 *
	 * @param path       The path of the directory.
	 * @param modifyTime The last modify time.
	 * @throws IOException
	 */
	public void beginDirectoryEntry(String path, Date modifyTime)
	  throws IOException
	{
		while (path.startsWith("/"))
			path = path.substring(1);
		if (!path.endsWith("/"))
			path += "/";
		if (!TarFileHeader.fitsHeader(path))
			insertPaxHeader(path, 0);

		TarFileHeader header = new TarFileHeader();
		header.setType(TarEntryType.DIRECTORY);
		header.setMode(0755);
		header.setPath(path);
		header.setSize(0);
		header.setModifyTime(modifyTime);
		header.save(_header);

		_os.write(_header);
		_eos = new EntryOutputStream(_os);
	}

	/**
	 * Writes a PAX TarHeader. This header specifies a file name or size larger
	 * than the maximum size supported by the standard TarHeader.
	 *
	 * @throws IOException
	 */
	/*
	     * Extended Header Record = { "%d %s=%s\n", <length>, <keyword>, <value> };
	     * 
	     * <length> The decimal length of the extended header record in octets, including the trailing <newline>, but
	     *          not including any NUL octets that might be used to pad the end of the extended header block or
	     *          end of file.    
	     */
	private void insertPaxHeader(String path, long size)
	  throws IOException
	{
		TarFileHeader header = new TarFileHeader();
		StringBuffer sb = new StringBuffer();
		if (!TarFileHeader.fitsHeader(path))
			addPaxKeyValuePair(sb, "path=" + path);
		if (size > TarFileHeader.MAX_FILE_SIZE)
			addPaxKeyValuePair(sb, "size=" + size);
		int psize = sb.toString().getBytes(Charset.forName("UTF-8")).length;
		// the PAX header entry is named after the file, placed in a PaxHeader directory
		String pp = Path.parent(path, "/");
		String   name = Path.name(path, "/");
		if (pp == null)
			path = "PaxHeader/" + name;
		else
			path = pp + "/PaxcHeader/" + name;
		
		header.setType(TarEntryType.FILE_PAX);
		header.setPath(path);
		header.setSize(psize);
		header.setModifyTime(new Date());
		
		header.save(_header);
		_os.write(_header);

		// write PAX records
		byte[] data = sb.toString().getBytes(Charset.forName("UTF-8"));
		     _os.write(data);
		// Pads the PAX data up to a 512-byte boundary; the outer modulo gives 0, not 512, when the
		// length is already a multiple.
		int remain = (512 - (data.length % 512)) % 512;
		_os.write(_padding, 0, remain);
	}

	private void addPaxKeyValuePair(StringBuffer sb, String kvp) {
		// The record length counts its own digits: "path=abc" is 8 bytes, plus 2 gives 10, plus
		// two digits gives 12, so the record is "12 path=abc\n". The digits are counted again on
		// the total, which may have one digit more (98 + 2 = 100 gives 101).
		int length = kvp.getBytes(Charset.forName("UTF-8")).length + 2; // space and newline characters
		// number of digits included in length field
		length += numberOfDigitsForLength(length + numberOfDigitsForLength(length));
		sb.append(length);
		sb.append(" ");
		sb.append(kvp);
		sb.append('\n');
	}

	private int numberOfDigitsForLength(int length) {
		if (length == 0)
			return 1;
		int nb = 0;
		while (length > 0) {
			nb++;
			length /= 10;
		}
		return nb;
	}

	/**
	 * Returns an output stream for the current entry in the archive.
	 *
	 * @return An output stream for the current entry in the archive.
	 */
	public EntryOutputStream stream() { return _eos; }

	/**
	 * Closes the current entry in the archive.
	 *
	 * @throws IOException
	 */
	public void closeEntry()
	  throws IOException
	{
		// Entry data is padded to a multiple of 512 bytes so the next header starts on a block
		// boundary.
		long modulo = _eos.length() % 512L;
		if (modulo > 0) {
			long remain =  (512L - modulo);
			_os.write(_padding, 0, (int) remain);
		}
		_eos = null;
	}

	/**
	 * Finishes the archive.
	 *
	 * @throws IOException
	 */
	public void finish()
	  throws IOException
	{
	 // write two NULL blocks to mark the end of the archive
	 Arrays.fill(_header, (byte) 0);
	 // Two zero blocks end the archive; the reader stops at two in a row.
	 _os.write(_header);
	 _os.write(_header);
	 _os.flush();
	}

	@Override
	public void close()
	  throws IOException
	{
		// Nulling _os makes a second close() a no-op instead of writing another end marker.
		if (_os != null) {
			finish();
			_os.close();
			_os = null;
		}
	}

	private void checkIsOpen() {
		if (_eos == null)
			throw new AssertionError("TAR Archive: begin an entry before writing to the output.");
	}

	@Override public void write(int b) throws IOException { checkIsOpen(); _eos.write(b); }

	@Override
	public void write(byte[] b, int off, int len)
	  throws IOException
	{
		checkIsOpen();
		_eos.write(b, off, len);
	}
}
