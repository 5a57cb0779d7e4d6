/*
 * Implements the named function ceiling. The list constructor checks the argument count with
 * bounds of 1 and 1, execute rounds the single argument up with Math.ceil, and FACTORY lets the
 * function be created from its name and an argument list. A null argument passes through as null,
 * and any non-numeric value gives NaN.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class CeilingFunction extends NamedFunction {

    public static final String NAME = "ceiling";

    public CeilingFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Builds the one-entry argument list directly, so the count check in the list constructor is
     * not run.
     */
    public CeilingFunction(Function a) {
        super(FACTORY, ListUtil.list(new Function[]{a}));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) return null;

        // Every numeric branch widens to double before Math.ceil, so the result is a boxed Double.
        // For example, 23.2 gives 24.0 and the Integer 5 gives 5.0.
        if (a instanceof Integer) return Math.ceil(((Integer) a).intValue());
        if (a instanceof Long) return Math.ceil(((Long) a).longValue());
        if (a instanceof Short) return Math.ceil(((Short) a).shortValue());
        if (a instanceof Number) return Math.ceil(((Number) a).doubleValue());

        return Double.NaN;
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new CeilingFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the smallest (closest to negative infinity) double value that is greater than or equal to the argument and is equal to a mathematical integer. Example: ceiling(23.2)";
        }
    };
}
