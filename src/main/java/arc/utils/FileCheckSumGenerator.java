package arc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The CRC32 checksum of a file's content.
 */
public class FileCheckSumGenerator implements CheckSumGenerator {

	private File _f;

	public FileCheckSumGenerator(File f) {
		_f = f;
	}

	/**
	 * The CRC32 of the file, carrying on from the given checksum.
	 */
	@Override
	public long compute(long csum) throws Throwable {
		InputStream in = new FileInputStream(_f);
		try {
			return (CheckSum.compute(new CheckSum(csum), in, Long.MAX_VALUE));
		} finally {
			in.close();
		}
	}

}
