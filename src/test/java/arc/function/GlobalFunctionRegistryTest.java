/*
 * Checks that every name in the global function registry creates a function for some argument
 * count between 0 and 3. It also checks that a NamedFunction reports the name it was registered
 * under.
 */
package arc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import arc.function.functions.IdentityFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class GlobalFunctionRegistryTest {

	@Test
	void everyRegisteredNameCreatesItsFunction() throws Throwable {
		GlobalFunctionRegistry.initialize();
		// The registry holds exactly 128 names after initialize; adding or removing a function
		// means changing this count.
		assertEquals(128, GlobalFunctionRegistry.functions().size());
		for (String name : GlobalFunctionRegistry.functions().keySet()) {
			// The first number of arguments (0 to 3) the function accepts.
			Function f = null;
			// Argument counts from 0 up to 3 are tried, each argument being the constant "1",
			// until create stops throwing InvalidNumberOfArguments. Any other exception ends the
			// test.
			for (int n = 0; f == null && n <= 3; n++) {
				List<Function> args = new ArrayList<Function>();
				for (int i = 0; i < n; i++) {
					args.add(new IdentityFunction("1"));
				}
				try {
					f = GlobalFunctionRegistry.create(name, args);
				} catch (NamedFunction.InvalidNumberOfArguments e) {
				}
			}
			// A null function here means no count from 0 to 3 was accepted.
			assertNotNull(f, name);
			if (f instanceof NamedFunction) {
				assertEquals(name, ((NamedFunction) f).name());
			}
		}
	}
}
