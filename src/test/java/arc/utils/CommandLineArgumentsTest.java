/*
 * Builds one parser with a help switch, a plain switch, a mandatory integer option, an optional
 * string option, and two positional arguments of which 1 or 2 may be given. The tests check
 * parsing, the usage text, and the inputs rejected with ExSyntax.
 */
package arc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import arc.dtype.IntegerType;
import arc.dtype.StringType;

public class CommandLineArgumentsTest {

	private static CommandLineArguments cla() {
		CommandLineArguments c = new CommandLineArguments();
		c.setDescription("Copies things.");
		c.declareHelpSwitch("help", "Show this help");
		c.declareSwitch("v", "Verbose");
		// The trailing true makes threshold mandatory, as "[mandatory]" in the usage and the error
		// when it is missing show.
		c.declareOption("threshold", IntegerType.DEFAULT, "Cut-off", true);
		c.declareOption("out", StringType.DEFAULT, "Output file");
		c.declareArgument("Source", "Source file");
		c.declareArgument("Target", "Target file");
		// One or two arguments, which is why the usage line shows Target in brackets.
		c.setNbArgs(1, 2);
		return c;
	}

	@Test
	void parsesSwitchesTypedOptionsAndArguments() throws Throwable {
		CommandLineArguments c = cla();
		// "-5" follows an option that takes a value, so it is read as that integer, not as a
		// switch.
		c.load(new String[] { "-v", "-threshold", "-5", "src.txt" });
		assertTrue(c.hasSwitch("v"));
		assertFalse(c.hasSwitch("help"));
		assertEquals(-5, c.optionIntValue("threshold"));
		// -out was not given, so the supplied default is returned.
		assertEquals("x.csv", c.optionValue("out", "x.csv"));
		assertEquals(1, c.numberOfArgs());
		assertEquals("src.txt", c.argument(0));
		// Only one argument was given, so index 1 falls back to "dflt".
		assertEquals("dflt", c.argument(1, "dflt"));
	}

	@Test
	void usageListsSwitchesOptionsAndArguments() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		cla().displayUsage("copy", new PrintStream(bos, true));
		String u = bos.toString();
		assertTrue(u.startsWith("Usage: copy [-help] [-v] [-threshold <integer>] [-out <string>] Source [Target]\n"), u);
		assertTrue(u.contains("   Copies things."), u);
		// Descriptions line up after names padded to the longest one.
		assertTrue(u.contains("    -help   - Show this help\n"), u);
		assertTrue(u.contains("    -v      - Verbose\n"), u);
		assertTrue(u.contains("    -threshold   [mandatory] - Cut-off. Integer number"), u);
		assertTrue(u.contains("    -out         [optional] - Output file."), u);
		assertTrue(u.contains("     Source   - Source file\n"), u);
	}

	@Test
	void badInputGivesExSyntax() throws Throwable {
		// Each case fails for its own reason: an unknown option, a non-integer value, an option
		// with no value, and a missing mandatory option.
		assertThrows(CommandLineArguments.ExSyntax.class, () -> cla().load(new String[] { "-bogus", "a" }));
		assertThrows(CommandLineArguments.ExSyntax.class, () -> cla().load(new String[] { "-threshold", "ten", "a" }));
		assertThrows(CommandLineArguments.ExSyntax.class, () -> cla().load(new String[] { "-threshold" }));
		assertThrows(CommandLineArguments.ExSyntax.class, () -> cla().load(new String[] { "a" }));
		CommandLineArguments c = cla();
		// Three arguments, one more than the maximum, load without error; the ExSyntax comes only
		// when an argument is read.
		c.load(new String[] { "-threshold", "1", "a", "b", "c" });
		assertThrows(CommandLineArguments.ExSyntax.class, () -> c.argument(0));
		// The help switch skips the check for mandatory options.
		cla().load(new String[] { "-help" });
	}
}
