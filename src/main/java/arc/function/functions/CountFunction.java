/*
 * Implements count. A Collection argument yields its size, any other non-null value counts as one
 * item, and null counts as zero, so the result is always a boxed Integer.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class CountFunction extends NamedFunction {

    public static final String NAME = "count";

    public CountFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) return 0;

        // Only Collection is recognised here, so arrays, strings and ContainerOfValues objects
        // each count as 1.
        if (o instanceof Collection) {
            return ((Collection) o).size();
        }

        return 1;
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new CountFunction(args);
        }

        public String name() {
            return CountFunction.NAME;
        }

        public String description() {
            return "Returns the number of items in a list, 1 if the argument is not a list and 0 if the argument is null. Example: count(list)";
        }
    };
}
