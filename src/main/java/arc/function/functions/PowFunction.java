/*
 * Raises the first argument to the power of the second with Math.pow on their double values,
 * returning a Double. Null or non-numeric arguments return the Integer 0 instead, so the boxed
 * result type depends on the input.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class PowFunction extends NamedFunction {

    public static final String NAME = "pow";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new PowFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the result of the first value raised to the power of the second argument. Example: pow(3,2) is the 3 squared.";
        }
    };

    public PowFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public PowFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        Object b = argument(1);
        // A null in either position gives 0 rather than null.
        if (a == null) {
            return 0;
        }
        if (b == null) {
            return 0;
        }
        if (a instanceof Number) {

            Number an = (Number) a;
            if (b instanceof Number) {
                Number bn = (Number) b;
                // Example: pow(3,2) gives 9.0 and pow(2,-1) gives 0.5; a negative base with a
                // fractional exponent gives NaN.
                return Math.pow(an.doubleValue(), bn.doubleValue());
            }
            return 0;
        }
        return 0;
    }

}
