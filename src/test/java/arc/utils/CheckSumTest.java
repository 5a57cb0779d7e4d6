/*
 * Checks that CheckSum gives the same values as java.util.zip.CRC32 for a string, a byte range, a
 * file, and a checksum resumed from a seed. It also checks the CRC32 in arc.utils.crc, fed byte by
 * byte and after setComputedValue. zip computes the reference value for any range.
 */
package arc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CheckSumTest {

	private static long zip(byte[] b, int off, int len) {
		CRC32 c = new CRC32();
		c.update(b, off, len);
		return c.getValue();
	}

	@Test
	void stringRangeFileAndSeededGiveTheValuesOfZipCrc32(@TempDir Path dir) throws Exception {
		// The é characters make the UTF-8 encoding matter: the string form must checksum these
		// same UTF-8 bytes.
		byte[] data = "The quick brown fox jumps over the lazy dog, \u00e9t\u00e9".getBytes(StandardCharsets.UTF_8);
		assertEquals(zip(data, 0, data.length), CheckSum.compute("The quick brown fox jumps over the lazy dog, \u00e9t\u00e9"));
		// Offset 4, length 11 covers "quick brown".
		assertEquals(zip(data, 4, 11), CheckSum.compute(data, 4, 11));

		Path f = dir.resolve("f");
		Files.write(f, data);
		assertEquals(zip(data, 0, data.length), CheckSum.compute(f.toFile()));

		// Resumed: the checksum of the first part seeds the checksum of the rest.
		long first = CheckSum.compute(data, 0, 10);
		// Seeded with the checksum of bytes 0 to 9, then updated with the rest, it must equal the
		// checksum of the whole.
		CheckSum cs = new CheckSum(first);
		cs.update(data, 10, data.length - 10);
		assertEquals(zip(data, 0, data.length), cs.getValue());
		assertEquals(zip(data, 0, data.length),
				CheckSum.compute(new CheckSum(first), new ByteArrayInputStream(data, 10, data.length - 10), Long.MAX_VALUE));
	}

	@Test
	void ownCrc32MatchesZipByteByByteAndWhenSet() {
		// i*7 passes 127 and wraps into negative byte values, so many different byte values are
		// fed.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		arc.utils.crc.CRC32 c = new arc.utils.crc.CRC32();
		for (byte b : data) {
			c.update(b);
		}
		assertEquals(zip(data, 0, data.length), c.getValue());

		c.reset();
		// Resumes from the checksum of the first 100 bytes; the next 200 bytes bring it to all
		// 300.
		c.setComputedValue((int) zip(data, 0, 100));
		c.update(data, 100, 200);
		assertEquals(zip(data, 0, data.length), c.getValue());
	}
}
