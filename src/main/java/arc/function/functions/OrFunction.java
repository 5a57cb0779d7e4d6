/*
 * Boolean "or" over two or more argument functions, each turned into a boolean with
 * CastFunction.castToBoolean.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class OrFunction extends NamedFunction {

    public static final String NAME = "or";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new OrFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the true if either functions are true. Example: or(function,function[,function])";
        }
    };

    public OrFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, Integer.MAX_VALUE);
    }

    /**
     * Convenience constructor for building the expression in code; it skips checkNumberOfArgs,
     * though two arguments meet that limit anyway.
     */
    public OrFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    public Object execute() throws Throwable {
        int nb = numberOfArgs();
        // Arguments are read in order and the loop returns at the first true one, so argument(i)
        // is never called for the ones after it.
        for (int i = 0; i < nb; i++) {
            if (CastFunction.castToBoolean(argument(i))) {
                return true;
            }
        }
        return false;
    }

}
