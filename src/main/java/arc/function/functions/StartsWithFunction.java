/*
 * Tests whether the string form of the first argument begins with the string form of the second
 * and returns a Boolean. A null in either argument gives false rather than an error. Example:
 * starts-with(12345, 12) is true because both numbers are compared as text, and an empty second
 * value always gives true.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class StartsWithFunction extends NamedFunction {

    public static final String NAME = "starts-with";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new StartsWithFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns true of the value starts with the second value. Example: starts-with(value,value)";
        }
    };

    public StartsWithFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public Object execute() throws Throwable {
        Object source = argument(0);
        Object value = argument(1);
        if (source == null) {
            return false;
        }
        if (value == null) {
            return false;
        }
        return source.toString().startsWith(value.toString());
    }
}
