/*
 * Returns the square root of a numeric argument as a Double via Math.sqrt. Null gives null and a
 * non-numeric value gives NaN.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class SqrtFunction extends NamedFunction {

    public static final String NAME = "sqrt";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new SqrtFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the square root of the specified number. Example: sqrt(23.2)";
        }
    };

    public SqrtFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    public SqrtFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) {
            return null;
        }
        if (a instanceof Number) {
            Number an = (Number) a;
            // Example: sqrt(16) gives 4.0. A negative number gives NaN, the same result as a
            // non-numeric value, so the result alone does not tell those cases apart.
            return Math.sqrt(an.doubleValue());
        }
        return Double.NaN;
    }

}
