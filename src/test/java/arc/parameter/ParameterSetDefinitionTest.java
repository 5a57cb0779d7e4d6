/*
 * Checks that a parameter set definition rejects unknown names, bad values and missing required
 * parameters. Also checks what union and intersection return when one or both definitions are
 * empty.
 */
package arc.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import arc.dtype.EnumerationType;
import arc.dtype.IntegerType;

public class ParameterSetDefinitionTest {

	/**
	 * Builds a set from alternating name and value arguments.
	 */
	static ParameterSet set(String... nvs) {
		List<ParameterValue> pvs = new java.util.ArrayList<ParameterValue>();
		for (int i = 0; i < nvs.length; i += 2) {
			pvs.add(new ParameterValue(nvs[i], nvs[i + 1]));
		}
		return new ParameterSet(pvs);
	}

	@Test
	void validatesParameterSets() throws Throwable {
		ParameterSetDefinition psd = new ParameterSetDefinition();
		// level is a required positive integer and mode an optional choice of "fast" or "slow".
		psd.add("level", IntegerType.POSITIVE, "Level", true);
		psd.add("mode", new EnumerationType(new String[] { "fast", "slow" }, false), "Mode", false);

		psd.validate(set("level", "3", "mode", "fast"));
		// "0" is accepted as a positive value, and leaving out the optional mode is fine.
		psd.validate(set("level", "0"));
		// One case per exception: unknown name, negative value, value outside the enumeration,
		// required parameter missing.
		assertThrows(ExUnexpectedParameter.class, () -> psd.validate(set("level", "3", "other", "1")));
		assertThrows(ExInvalidParameterValue.class, () -> psd.validate(set("level", "-1")));
		assertThrows(ExInvalidParameterValue.class, () -> psd.validate(set("level", "1", "mode", "medium")));
		assertThrows(ExParameterNotFound.class, () -> psd.validate(set("mode", "slow")));
	}

	@Test
	void unionAndIntersectionOfEmptyDefinitions() {
		ParameterSetDefinition empty = new ParameterSetDefinition();
		ParameterSetDefinition a = new ParameterSetDefinition();
		a.add("x", IntegerType.DEFAULT, "X", false);

		// A union with an empty definition gives the other's single entry. Two empty definitions
		// give a result whose definitions are null, not an empty list.
		assertEquals(1, ParameterSetDefinition.union(empty, a).definitions().size());
		assertEquals(1, ParameterSetDefinition.union(a, empty).definitions().size());
		assertNull(ParameterSetDefinition.union(empty, new ParameterSetDefinition()).definitions());
		// Intersecting an empty with a non-empty definition gives null itself, while two empty
		// ones give a definition with null definitions.
		assertNull(ParameterSetDefinition.intersection(empty, a));
		assertNull(ParameterSetDefinition.intersection(empty, new ParameterSetDefinition()).definitions());
	}
}
