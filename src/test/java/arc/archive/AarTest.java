/*
 * Tests the aar command-line tool end to end by running it in a child JVM and checking its exit
 * code and combined output. One test sends a three-file tree through create, list, extract and
 * verify, then stores a single file at level 0. The other expects exit code 1 for corrupted stored
 * data, an unknown option and a missing archive. Each assertion passes _out as its message, so a
 * failure shows what the tool printed.
 */
package arc.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the aar tool as its users do: a separate java process.
 */
public class AarTest {

	@TempDir
	Path tmp;

	/**
	 * Each call to aar overwrites this, so it must be read before the next call.
	 */
	private String _out;

	private int aar(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("arc.archive.aar");
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout so that error messages reach _out. The output is read fully
		// before waitFor, so the child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		_out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return (p.waitFor());
	}

	private Path tree() throws Exception {
		Path src = tmp.resolve("src");
		Files.createDirectories(src.resolve("a/b"));
		// The seed 7 makes the 300000 random bytes the same on every run. one.txt holds 4000 bytes
		// and top.txt holds 3.
		byte[] big = new byte[300000];
		new Random(7).nextBytes(big);
		Files.write(src.resolve("a/b/big.bin"), big);
		Files.writeString(src.resolve("a/one.txt"), "one\n".repeat(1000));
		Files.writeString(src.resolve("top.txt"), "top");
		return (src);
	}

	@Test
	public void createListExtractVerify() throws Exception {
		Path src = tree();
		File a = tmp.resolve("a.aar").toFile();
		assertEquals(0, aar("-create", "-v", a.getPath(), src.toString()), _out);
		assertTrue(_out.contains(" + a/b/big.bin"), _out);

		assertEquals(0, aar("-list", a.getPath()), _out);
		assertTrue(_out.contains("AAR:"), _out);
		assertTrue(_out.contains("a/one.txt"), _out);
		assertTrue(_out.contains("3 file(s)"), _out);

		Path dst = tmp.resolve("dst");
		assertEquals(0, aar("-extract", a.getPath(), dst.toString()), _out);
		for (String f : new String[] { "a/b/big.bin", "a/one.txt", "top.txt" }) {
			assertArrayEquals(Files.readAllBytes(src.resolve(f)), Files.readAllBytes(dst.resolve(f)), f);
		}

		assertEquals(0, aar("-verify", a.getPath()), _out);
		// A successful verify prints nothing.
		assertEquals("", _out.trim());

		// One file at level 0 is stored under its simple name.
		File b = tmp.resolve("b.aar").toFile();
		assertEquals(0, aar("-create", "-level", "0", b.getPath(), src.resolve("top.txt").toString()), _out);
		assertEquals(0, aar("-list", b.getPath()), _out);
		assertTrue(_out.contains("Compression: none") && _out.contains("top.txt"), _out);
	}

	@Test
	public void errorsExitOne() throws Exception {
		Path src = tree();
		File a = tmp.resolve("a.aar").toFile();
		// Level 0 stores big.bin verbatim, which lets indexOf find its bytes in the archive.
		assertEquals(0, aar("-create", "-level", "0", a.getPath(), src.toString()), _out);

		// Flip a byte inside the stored data of the big file.
		byte[] data = Files.readAllBytes(a.toPath());
		byte[] big = Files.readAllBytes(src.resolve("a/b/big.bin"));
		// The search uses 32 random bytes from offset 1000 of the file. XOR with 0x5a always
		// changes the byte at+10.
		int at = indexOf(data, Arrays.copyOfRange(big, 1000, 1032));
		assertTrue(at > 0);
		data[at + 10] ^= 0x5a;
		File bad = tmp.resolve("bad.aar").toFile();
		Files.write(bad.toPath(), data);
		assertEquals(1, aar("-verify", bad.getPath()), _out);
		assertTrue(_out.contains("Error"), _out);

		assertEquals(1, aar("-bogus", a.getPath()), _out);
		assertTrue(_out.contains("Error: Unknown option: -bogus") && _out.contains("Usage:"), _out);
		assertEquals(1, aar("-list", tmp.resolve("missing.aar").toString()), _out);
		assertTrue(_out.contains("Error: File not found"), _out);
	}

	private static int indexOf(byte[] data, byte[] what) {
		// The loop bound keeps each window of what.length bytes inside data. The first offset that
		// matches is returned, or -1 if none does.
		for (int i = 0; i + what.length <= data.length; i++) {
			if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
				return (i);
			}
		}
		return (-1);
	}
}
