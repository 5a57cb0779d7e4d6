package arc.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CharArrayObfuscatorTest {

	@Test
	void passwordRoundTrip() {
		// An accented Latin letter and a CJK character make the round trip cover chars outside
		// ASCII.
		char[] pw = "s3cret-\u00e9\u4e2d".toCharArray();
		assertArrayEquals(new char[0], CharArrayObfuscator.deobfuscate(CharArrayObfuscator.obfuscate(new char[0])));

		char[] obf = CharArrayObfuscator.obfuscate(pw);
		assertEquals(pw.length, obf.length);
		assertFalse(Arrays.equals(pw, obf));
		assertArrayEquals(pw, CharArrayObfuscator.deobfuscate(obf));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CharArrayObfuscator.display(CharArrayObfuscator.obfuscate("abc".toCharArray()), new PrintStream(bos, true));
		assertEquals("abc", bos.toString().trim());
	}
}
