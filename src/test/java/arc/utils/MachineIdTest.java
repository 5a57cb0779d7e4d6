/*
 * Swaps System.out to capture what MachineId.main prints, and restores it in finally. It checks
 * for a header line followed by one MAC address per line, each matching MAC_PATTERN and none equal
 * to the null address.
 */
package arc.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class MachineIdTest {

	@Test
	void mainPrintsTheMacAddresses() {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			MachineId.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = bos.toString().split("\n");
		assertTrue(lines[0].startsWith("MAC Addresses for operating system '"), lines[0]);
		for (int i = 1; i < lines.length; i++) {
			assertTrue(MachineId.MAC_PATTERN.matcher(lines[i].trim()).matches(), lines[i]);
			assertFalse(lines[i].trim().equals(MachineId.NULL_MAC_ADDRESS));
		}
		// A header alone is accepted only when macAddresses() is empty.
		assertTrue(lines.length > 1 || MachineId.macAddresses().isEmpty());
	}
}
