package arc.archive.tar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * Model for a Tar file header and associated information.
 * 
 */
public class TarFileHeader {

	private static final char REGTYPE  = '0';            /* regular file */
	private static final char AREGTYPE = '\0';           /* regular file??? */
	private static final char LNKTYPE  = '1';            /* link */
	private static final char SYMTYPE  = '2';            /* reserved */
	private static final char CHRTYPE  = '3';            /* character special */
	private static final char BLKTYPE  = '4';            /* block special */
	private static final char DIRTYPE  = '5';            /* directory */
	private static final char FIFOTYPE = '6';            /* FIFO special */
	private static final char CONTTYPE = '7';            /* reserved */

	private static final char XHDTYPE  = 'x';            /* Extended header referring to the next file in the archive */
	private static final char XGLTYPE  = 'g';            /* Global extended header */
	private static final char GNUTYPE_LONGNAME = 'L';    /* GNU long name of the next file in the archive */

	private static final String MAGIC_USTAR       = "ustar";
	private static final String MAGIC_USTAR_SPACE = "ustar ";

	/** The default charset used for decoding text. */
	public static final Charset DEFAULT_DECODING_CHARSET = Charset.forName("UTF-8");

	/** The default charset used for encoding text. */
	public static final Charset DEFAULT_ENCODING_CHARSET = Charset.forName("US-ASCII");

	public static final int MAX_FILE_NAME_LENGTH = 255;
	public static final long MAX_FILE_SIZE       = (((long)1) << 33) - 1; // 8 GiB - 1
	public static final long MAX_UID_GID         = (1 << 21) - 1; // size of uid and gid fields are 8 bytes, with the last being a 1-byte null terminator, max value is 7777777 octal -> 2^21 - 1

	private TarEntryType _type;
	private String       _path;
	private Integer      _mode  = 0644; // 'rw-r-r' - default value, can override
	private Long         _uid   = 0l;
	private String       _user  = "";
	private Long         _gid   = 0l;
	private String       _group = "";
	private Long         _size;
	private Date         _mtime;

	protected TarFileHeader() {
		// NOP
	}

	protected TarFileHeader(byte[] header, String path, Long size, Date mtime, Charset cs)
	  throws IOException
	{
		construct(header, path, size, mtime, cs);
	}

	public TarEntryType type() { return _type; }
	protected void      setType(TarEntryType type) { _type = type; }

	public String path()             { return _path; }
	protected void setPath(String path) {
		_path = path;
	}

	public Integer mode()                { return _mode; }
	public void    setMode(Integer mode) { _mode = mode; }

	public Long uid()        { return _uid; }
	public void setUser(Long uid, String user) {
		_uid  = uid;
		_user = user;
	}

	public Long gid()         { return _gid; }
	public void setGroup(Long gid, String group) {
		_gid   = gid;
		_group = group;
	}

	public long size()             { return (_size == null) ? 0 : _size.longValue(); }
	protected void setSize(long n) { _size = n; }

	public Date modifyTime()         { return _mtime; }
	protected void setModifyTime(Date modifyTime) {
		_mtime = modifyTime;
	}

	/**
	 * Returns the index of the '/' at which a path is split into a prefix of up to 155 and a name
	 * of up to 100 characters, or -1 when there is none.
	 */
	protected static int prefixSplit(String path) {
		int idx = path.indexOf('/', Math.max(1, path.length() - 101));
		return ((idx > 0 && idx <= 155 && idx < path.length() - 1) ? idx : -1);
	}

	/**
	 * Tells whether the path can be stored in the name and prefix fields of a ustar header: it must
	 * also be held by the header's encoding.
	 */
	protected static boolean fitsHeader(String path) {
		return (DEFAULT_ENCODING_CHARSET.newEncoder().canEncode(path) && (path.length() <= 100 || prefixSplit(path) != -1));
	}

	protected static boolean isNull(byte[] header) {
		for (int i = 0; i < header.length; i++)
			if (header[i] != 0)
				return false;
		return true;
	}

	protected void construct(byte[] header, String path, Long size, Date mtime, Charset cs)
	  throws IOException
	{
		// bidx walks the fixed 512-byte layout, so each field's offset is the running sum of the
		// widths before it; reordering or resizing any read shifts every later field.
		int bidx = 0;
		boolean parsedPath = false;
		if (path == null) {
			// With no path given, the name is read from the header's first 100 bytes and may later
			// be joined with the prefix field; a path passed in is taken as already complete.
			path = TarDataIo.parseNullTerminatedString(header, bidx, 100, cs);
			parsedPath = true;
		}
		bidx += 100;
		Integer mode   = TarDataIo.parseOctalInteger(header, bidx, 8);  bidx += 8;
		Long    uid    = TarDataIo.parseOctalLong(header,    bidx, 8);  bidx += 8;
		Long    gid    = TarDataIo.parseOctalLong(header,    bidx, 8);  bidx += 8;
		// A size or mtime passed in takes precedence over the header's own field, but the offset
		// still advances past that field.
		if (size == null)
			size = TarDataIo.parseOctalOrBinaryLong(header, bidx, 12);
		bidx += 12;
		if (mtime == null)
			mtime = TarDataIo.parseUnixDate(header, bidx, 12);
		bidx += 12;
		/* Integer checksum = */ TarDataIo.parseOctalInteger(header, bidx, 8);   bidx += 8;
		// Type flag sits at byte 156: 100+8+8+8+12+12+8.
		char typeFlag = (char) header[bidx];                                       bidx++;
		/* String linkedPath = */ TarDataIo.parseNullTerminatedString(header, bidx, 100);   bidx += 100;
		String magic = TarDataIo.parseNullTerminatedString(header, bidx, 6);   bidx += 6;
		// Only the "ustar" and "ustar " magic values are accepted; anything else, including older
		// headers with no magic, fails with an IOException.
		switch (magic) {
		case MAGIC_USTAR:
		case MAGIC_USTAR_SPACE:
			/* String version = */TarDataIo.parseNullTerminatedString(header, bidx, 2);  bidx += 2;
			/* String userName = */TarDataIo.parseNullTerminatedString(header, bidx, 32);  bidx += 32;
			/* String groupName = */TarDataIo.parseNullTerminatedString(header, bidx, 32);  bidx += 32;
			/* String devMajor = */TarDataIo.parseNullTerminatedString(header, bidx, 8);  bidx += 8;
			/* String devMinor = */TarDataIo.parseNullTerminatedString(header, bidx, 8);  bidx += 8;
			String prefix;
			// only use the prefix if this is the first time we've read the path, otherwise the prefix has already been included in the path that we're passed
			if (parsedPath && (prefix = TarDataIo.parseNullTerminatedString(header, bidx, 155)) != null) {
				bidx += 155;
				_path = (prefix == null)
				  ? path
				  : (prefix + "/" + path);
				
			} else
				_path = path;
			
			switch (typeFlag) {
			case AREGTYPE:
			case REGTYPE:  _type = TarEntryType.FILE;           break;
			case DIRTYPE:  _type = TarEntryType.DIRECTORY;      break;
			case CHRTYPE:  _type = TarEntryType.CHAR_SPECIAL;   break;
			case BLKTYPE:  _type = TarEntryType.BLOCK_SPECIAL;  break;
			case FIFOTYPE: _type = TarEntryType.FIFO;           break;
			// Type '2' is mapped to SYMLINK, and '1' (hard link) falls through to OTHER.
			case SYMTYPE:  _type = TarEntryType.SYMLINK;        break;
			case XHDTYPE:  _type = TarEntryType.FILE_PAX;  break;  // header for entry after this one
			case XGLTYPE:  _type = TarEntryType.FILE_GLOBAL_PAX;  break;  // header for all entries until next global PAX header
			case GNUTYPE_LONGNAME: _type = TarEntryType.GNU_LONG_NAME;  break;  // path of the entry after this one
			default:       _type = TarEntryType.OTHER;          break;
			}
			
			// Fields are stored only after the magic check passes, so a rejected header leaves the
			// object untouched.
			_mode  = mode;
			_uid   = uid;
			_gid   = gid;
			_mtime = mtime;
			_size  = size;
			break;
		default:
			throw new IOException("Unsupported TAR format: '" + magic + "'");
		}
	}

	public void save(byte[] header) {
		// Zeroing first means every unwritten byte, and the tail after the prefix field, stays
		// NUL.
		Arrays.fill(header, (byte) 0);
		int bidx = 0;
		String path = _path;
		String name = path;
		String prefix = null;
		// A path over 100 bytes is split at a '/' (not stored) into prefix and name; one that cannot
		// be split keeps its last 100 characters, the whole path going in a PAX record.
		if (path.length() > 100) {
			int idx = prefixSplit(path);
			name = (idx == -1) ? path.substring(path.length() - 100) : path.substring(idx + 1);
			prefix = (idx == -1) ? null : path.substring(0, idx);
		}
		TarDataIo.writeNullTerminatedString(name, header, bidx, 100);
		bidx += 100;
		TarDataIo.writeOctalInteger(_mode, header, bidx, 8);                             bidx += 8;
		TarDataIo.writeLongOctalOrBinaryBytes(_uid,  header, bidx, 8);					bidx += 8;
		TarDataIo.writeLongOctalOrBinaryBytes(_gid,  header, bidx, 8);					bidx += 8;
		TarDataIo.writeLongOctalOrBinaryBytes(_size, header, bidx, 12);                  bidx += 12;
		if (_mtime == null) {
			TarDataIo.writeLongOctalOrBinaryBytes(0L, header, bidx, 12);
		}
		else {
			TarDataIo.writeLongOctalOrBinaryBytes(_mtime.getTime() / 1000, header, bidx, 12);
		}
		bidx += 12;
		// The checksum is summed with its own field counted as eight spaces, so the spaces must be
		// in place before the sum below.
		Arrays.fill(header, bidx, bidx + 8, (byte) ' ');  // no checksum calculation, will update after writing the header
		int csidx = bidx; // remember position where checksum will need to be later inserted
		bidx += 8;
		// Types not listed leave the flag byte as NUL.
		switch (_type) {
		case FILE:       header[bidx] = REGTYPE; break;
		case DIRECTORY:  header[bidx] = DIRTYPE; break;
		case FILE_PAX:   header[bidx] = XHDTYPE; break;
		case FILE_GLOBAL_PAX:   header[bidx] = XGLTYPE; break;
		default:		 break;
		}
		bidx++;
		TarDataIo.writeNullTerminatedString(null, header, bidx, 100);                    bidx += 100; // TODO store linked filename (path)
		TarDataIo.writeNullTerminatedString(MAGIC_USTAR, header, bidx, 6);               bidx += 6;
		// TODO currently write 'ustar00'
		TarDataIo.writeNullTerminatedString("00", header, bidx, 2);                   bidx += 2;
		TarDataIo.writeNullTerminatedString(_user, header, bidx, 32);                    bidx += 32;
		TarDataIo.writeNullTerminatedString(_group, header, bidx, 32);                   bidx += 32;
		TarDataIo.writeNullTerminatedString("000000 ", header, bidx, 8);                 bidx += 8;
		TarDataIo.writeNullTerminatedString("000000 ", header, bidx, 8);                 bidx += 8;
		TarDataIo.writeNullTerminatedString(prefix, header, bidx, 155);
		bidx += 155;
		int nb = 0;
		// Checksum is the unsigned sum of all header bytes up to the end of the prefix field;
		// bytes after it are zero and add nothing.
		for (int i = 0; i < bidx; i++) nb += (0xff & header[i]);
		TarDataIo.writeOctalIntegerNoTrailingSpace(nb, header, csidx, 8);
	}

}
