/*
 * Supplies file end points for I/O performance tests. Each end point is a fresh temporary file
 * created with File.createTempFile in the given directory, so a null directory means the system
 * temporary directory. Each test phase reopens the file through a RandomAccessFile. Data is
 * written from, or read into, one buffer of the block size, one block-sized call at a time.
 */
package arc.file;

import arc.io.IoPerformance;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * I/O performance tests on files: each end point is a new temporary file in the given directory,
 * written and read in blocks of the given size.
 */
public class FileIoPerformanceSystem implements IoPerformance.IoSystem {

	/**
	 * The block size used when none is given.
	 */
	public static final int DEFAULT_BLOCK_SIZE = 512;

	private File _dir;
	private int _blockSize;

	public FileIoPerformanceSystem(File dir, int blockSize) {
		_dir = dir;
		// A zero or negative block size falls back to 512 bytes.
		_blockSize = (blockSize > 0) ? blockSize : DEFAULT_BLOCK_SIZE;
	}

	@Override
	public IoPerformance.EndPoint create(long size) throws Throwable {
		// The requested size is not used here; the file grows only as write() fills it.
		return (new FileEndPoint(File.createTempFile("performance", ".dat", _dir)));
	}

	private class FileEndPoint implements IoPerformance.EndPoint {

		private File _file;
		private RandomAccessFile _raf;
		private byte[] _block;

		FileEndPoint(File file) {
			_file = file;
			_raf = null;
			_block = new byte[_blockSize];
			Arrays.fill(_block, (byte) 1);
		}

		@Override
		public void prepareToWrite(long offset, long size, boolean sync) throws Throwable {
			close();
			// Mode rwd writes file content synchronously to the device, so sync runs time device
			// writes rather than cached ones.
			_raf = new RandomAccessFile(_file, sync ? "rwd" : "rw");
		}

		@Override
		public void write(long offset, long size) throws Throwable {
			_raf.seek(offset);
			while (size > 0) {
				// With a 512-byte block, 1300 bytes are written as 512, 512 and then 276.
				int n = (int) Math.min(size, _block.length);
				_raf.write(_block, 0, n);
				size -= n;
			}
		}

		@Override
		public void prepareToRead(long offset, long size) throws Throwable {
			close();
			_raf = new RandomAccessFile(_file, "r");
		}

		@Override
		public void read(long offset, long size) throws Throwable {
			_raf.seek(offset);
			while (size > 0) {
				// A short read simply loops again; only reaching end of file before size bytes
				// have been read is an error.
				int n = _raf.read(_block, 0, (int) Math.min(size, _block.length));
				if (n < 0) {
					throw new EOFException("End of file " + _file + " reading " + size + " byte(s) at " + _raf.getFilePointer());
				}
				size -= n;
			}
		}

		@Override
		public void discard() throws Throwable {
			close();
			_file.delete();
		}

		private void close() throws IOException {
			if (_raf != null) {
				_raf.close();
				_raf = null;
			}
		}
	}
}
