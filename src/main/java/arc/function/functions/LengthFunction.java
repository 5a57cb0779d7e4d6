/*
 * Counts the characters in the string form of its one argument, so a number, date or collection is
 * measured by its toString text.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

/**
 * Function "length": the number of characters in the string form of a value, and 0 for null.
 */
public class LengthFunction extends NamedFunction {

    public static final String NAME = "length";

    public LengthFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        // Null gives 0 rather than null, so the result is always an Integer.
        if (o == null) return 0;
        // The count is of String chars: length(123) gives 3.
        return o.toString().length();
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new LengthFunction(args);
        }

        public String name() {
            return LengthFunction.NAME;
        }

        public String description() {
            return "Returns the number of characters in the value, and 0 if the argument is null. Example: length(value)";
        }
    };
}
