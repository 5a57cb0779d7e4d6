/*
 * Writes an ISO 9660 image by staging each entry as a file in a private temporary directory and
 * building the image only on close. For each entry, callers call begin, write to stream, then call
 * end; begin keeps the sum of declared sizes below the subclass's maxSize. On close, the staged
 * tree is mastered into a temporary image file and copied to the caller's stream, and the
 * temporary files are deleted.
 */
package arc.archive.iso;

import arc.archive.ArchiveOutput;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;
import arc.utils.FileUtil;

import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.ISO9660RootDirectory;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.CreateISO;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.ISO9660Config;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.ISOImageFileHandler;
import de.tu_darmstadt.informatik.rbg.hatlak.joliet.impl.JolietConfig;
import de.tu_darmstadt.informatik.rbg.hatlak.rockridge.impl.RockRidgeConfig;
import de.tu_darmstadt.informatik.rbg.mhartle.sabre.StreamHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ISOImageArchiveOutput extends ArchiveOutput {
	public static String MIMETYPE = "application/x-iso9660-image";

	private ISO9660Config _iso9660Config;

	private JolietConfig _jolietConfig;

	private RockRidgeConfig _rockRidgeConfig;

	private OutputStream _os;

	private OutputStream _clientOutputStream;

	/**
	 * The sum of the declared entry sizes passed to begin, not of the bytes actually written.
	 */
	private long _total;

	private String _volumeName;
	private String _publisher;
	
	/**
	 * Set when mastering fails; any later begin call then throws.
	 */
	private boolean _abort = false;

	private File _isoTmpDirectory;

	private File _isoImage;

	public ISOImageArchiveOutput(OutputStream os) throws Throwable {
		this(os, null,null, true, true);

	}

	public ISOImageArchiveOutput(OutputStream os, String volumeName,
			String publisher) throws Throwable {
		this(os, volumeName, publisher, true, true);
	}

	public ISOImageArchiveOutput(OutputStream os, String volumeName,
			String publisher, boolean enableJoliet, boolean enableRockRidge )
			throws Throwable {
		_clientOutputStream = os;
		_volumeName=volumeName;
		_publisher=publisher;
		_iso9660Config = new ISO9660Config();
		// Interchange level 1 and an eight-level depth limit apply to the base ISO 9660 tree.
		_iso9660Config.allowASCII(false);
		_iso9660Config.setInterchangeLevel(1);
		_iso9660Config.restrictDirDepthTo8(true);
		// The publisher and the volume ID are each set when given, as for Joliet.
		if (_publisher != null && !_publisher.equals("")) {
			_iso9660Config.setPublisher(_publisher);
		}
		if (_volumeName != null && !_volumeName.equals("")) {
			_iso9660Config.setVolumeID(_volumeName);
		}
		// A disabled extension leaves its config null, and masterISOImage passes that null through
		// to the image builder.
		if (enableJoliet) {
			_jolietConfig = new JolietConfig();
			if (_publisher != null && !_publisher.equals("")) {
				_jolietConfig.setPublisher(_publisher);
			}
			if (_volumeName != null && !_volumeName.equals("")) {
				_jolietConfig.setVolumeID(_volumeName);
			}
		}
		if (enableRockRidge) {
			_rockRidgeConfig = new RockRidgeConfig();
			_rockRidgeConfig.setMkisofsCompatibility(false);
			_rockRidgeConfig.hideMovedDirectoriesStore(true);
			_rockRidgeConfig.forcePortableFilenameCharacterSet(true);
		}
		// A unique name is obtained as a temp file, which is then deleted and recreated as a
		// directory.
		_isoTmpDirectory = File.createTempFile("archive-directory", "");
		FileUtil.deleteAll(_isoTmpDirectory);
		if (!_isoTmpDirectory.mkdir()) {
			throw new IOException("Unable to create temporary directory");
		}

	}

	public void begin(String type, String name, long size) throws Throwable {
		if (_abort) {
			throw new Exception("Archive has been aborted");
		}
		//check total length
		if (size+_total >= maxSize()){
			throw new Exception ("Maximum volume size exceeded");
		}
		// check if the file already exists
		File newFile = new File(_isoTmpDirectory, name);
		String basePath = _isoTmpDirectory.getCanonicalPath();
		// Comparing canonical paths catches names such as "../x" that climb out of the staging
		// directory; appending the separator also rejects a name that resolves to the directory
		// itself.
		if (!newFile.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new Exception("Entry name resolves outside of archive: "
					+ name);
		}
		if (FileUtil.exists(newFile)) {
			throw new Throwable(
					"File with same name already exists in archive");
		}
		File parentDir = newFile.getParentFile();
		FileUtil.makeDirectoryAndParents(parentDir);
		newFile.createNewFile();
		_os = new FileOutputStream(newFile);
		// The size is counted only once the file is open, so a rejected or failed begin uses up no
		// capacity.
		_total += size;
	}

	public void end() throws Throwable {
		if (_os == null)
			throw new Exception("Cannot close stream");
		_os.close();
		_os = null;
	}

	/**
	 * Mastering runs even after a failure; the image is copied only if mastering succeeded, and
	 * temp files are always removed.
	 */
	public void close() throws Throwable {
		// Closing an unfinished entry first puts its bytes on disk before the staged tree is read.
		if (_os != null)
			_os.close();
		_os = null;
		try {
			masterISOImage();
			if (!_abort){
				LongInputStream in = new LongFileInputStream(_isoImage);
				try {
					StreamCopy.copy(in, _clientOutputStream, in.remaining());
				} finally {
					in.close();
				}
			}
		} finally {
			deleteTempFiles();
		}

	}

	public long max() {
		return Integer.MAX_VALUE;
	}

	public long min() {
		return 1;
	}

	public OutputStream stream() {
		return _os;
	}

	public String[] mimeTypes() {
		return new String[] { MIMETYPE };
	}

	public abstract long maxSize();

	public void masterISOImage() throws Throwable {

		try {
			ISO9660RootDirectory root = new de.tu_darmstadt.informatik.rbg.hatlak.iso9660.ISO9660RootDirectory();
			// Everything staged under the temporary directory becomes the image's content.
			root.addContentsRecursively(_isoTmpDirectory);

			_isoImage = File.createTempFile("cd-image", "iso");
			StreamHandler streamHandler = new ISOImageFileHandler(_isoImage);

			CreateISO iso = new CreateISO(streamHandler, root);

			iso.process(_iso9660Config, _rockRidgeConfig, _jolietConfig, null);
		} catch (Throwable t) {
			_abort = true;
			throw t;
		}

	}
	
	private void deleteTempFiles() throws Throwable{
		if (_isoImage!=null)
			FileUtil.delete(_isoImage);
		if (_isoTmpDirectory!=null)
			FileUtil.deleteAll(_isoTmpDirectory);
	}
}
