/*
 * Returns the sign of a numeric argument as -1, 0 or 1 using Math.signum. Null gives null, and a
 * non-numeric value gives NaN as a Double.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class SignFunction extends NamedFunction {

    public static final String NAME = "sign";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new SignFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the signum function of the argument; zero if the argument is zero, 1.0f if the argument is greater than zero, -1.0f if the argument is less than zero. Example: sign(23.2)";
        }
    };

    public SignFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    public SignFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) {
            return null;
        }
        // Math.signum has only float and double overloads, so Integer, Long and Short values widen
        // to float and the result is a Float; other Numbers give a Double. Example: sign(-5) gives
        // -1.0f, while sign(23.2) gives 1.0.
        if (a instanceof Integer) {
            return Math.signum(((Integer) a).intValue());
        } else if (a instanceof Long) {
            return Math.signum(((Long) a).longValue());
        } else if (a instanceof Short) {
            return Math.signum(((Short) a).shortValue());
        } else if (a instanceof Number) {
            return Math.signum(((Number) a).doubleValue());
        }
        return Double.NaN;
    }

}
