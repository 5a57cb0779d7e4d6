/*
 * Round-trips strings through zlib: compress deflates the UTF-8 bytes at the given Deflater level,
 * and decompress inflates a byte range and decodes it as UTF-8. Each method ends its Deflater or
 * Inflater in a finally block, even when an exception is thrown.
 */
package arc.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses strings: the UTF-8 bytes of the string, deflated (zlib format).
 */
public class StringCompressor {

	public static byte[] compress(String s, int level) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		Deflater d = new Deflater(level);
		try {
			d.setInput(b);
			// Without finish() the deflater would never report finished(), so the loop below would
			// not end.
			d.finish();
			ByteArrayOutputStream os = new ByteArrayOutputStream(b.length / 2 + 16);
			byte[] buf = new byte[4096];
			while (!d.finished()) {
				int n = d.deflate(buf);
				os.write(buf, 0, n);
			}
			return (os.toByteArray());
		} finally {
			d.end();
		}
	}

	public static String decompress(byte[] buf, int off, int len) throws DataFormatException {
		Inflater inf = new Inflater();
		try {
			inf.setInput(buf, off, len);
			ByteArrayOutputStream os = new ByteArrayOutputStream(len * 4);
			byte[] b = new byte[4096];
			while (!inf.finished()) {
				int n = inf.inflate(b);
				// A zero-byte inflate while unfinished and needing input or a dictionary means the
				// range ended early; without this check the loop would spin forever.
				if (n == 0 && !inf.finished() && (inf.needsInput() || inf.needsDictionary())) {
					throw new DataFormatException("Truncated compressed string");
				}
				os.write(b, 0, n);
			}
			return (new String(os.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			inf.end();
		}
	}

}
