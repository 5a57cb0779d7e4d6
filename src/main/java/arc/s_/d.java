package arc.s_;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Disguises password characters held in memory, so that they are not held in clear. The disguise
 * is a reversible transform with a key made at random once per process: b(a(x)) equals x.
 */
public class d {

	/**
	 * Made once per class load, so disguised characters cannot be read back in another process.
	 */
	private static final char[] K = key();

	private static char[] key() {
		SecureRandom r = new SecureRandom();
		char[] k = new char[61];
		for (int i = 0; i < k.length; i++) {
			k[i] = (char) r.nextInt(0x10000);
		}
		return (k);
	}

	private static char[] x(char[] in) {
		// null in gives null out.
		if (in == null) {
			return (null);
		}
		char[] out = new char[in.length];
		for (int i = 0; i < in.length; i++) {
			// XOR is its own inverse, so the same transform serves a and b. The position enters
			// it, so equal characters at different places disguise differently.
			out[i] = (char) (in[i] ^ K[i % K.length] ^ (i * 0x9E37));
		}
		return (out);
	}

	/**
	 * Disguises the characters.
	 */
	public static char[] a(char[] clear) {
		return (x(clear));
	}

	/**
	 * Gives back the characters disguised by a.
	 */
	public static char[] b(char[] obf) {
		return (x(obf));
	}

	/**
	 * Prints the clear characters of the disguised ones to the stream, without making a String.
	 */
	public static void a(char[] obf, PrintStream ps) {
		char[] c = x(obf);
		if (c == null) {
			return;
		}
		ps.print(c);
		ps.println();
		// Clears the clear copy once printed. A null input prints nothing, not even a newline.
		Arrays.fill(c, '\0');
	}

}
