/*
 * Returns the sine of a numeric argument taken as radians, as a Double from Math.sin. Null gives
 * null and a non-numeric value gives NaN.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class SineFunction extends NamedFunction {

    public static final String NAME = "sin";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new SineFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the trigonometric sine of an angle. Example: sin(23.2)";
        }
    };

    public SineFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    public SineFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) {
            return null;
        }
        // Math.sin takes only a double, so every branch widens to double and gives the same result
        // as the final Number branch; for example sin(0) gives 0.0.
        if (a instanceof Integer) {
            return Math.sin(((Integer) a).intValue());
        } else if (a instanceof Long) {
            return Math.sin(((Long) a).longValue());
        } else if (a instanceof Short) {
            return Math.sin(((Short) a).shortValue());
        } else if (a instanceof Number) {
            return Math.sin(((Number) a).doubleValue());
        }
        return Double.NaN;
    }

}
