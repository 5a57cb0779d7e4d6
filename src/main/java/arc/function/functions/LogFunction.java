/*
 * Implements log, the natural logarithm, for any Number by taking its double value and calling
 * Math.log.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class LogFunction extends NamedFunction {

    public static final String NAME = "log";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new LogFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the natural logarithm (base e) of the specified number. Example: log(23.2)";
        }
    };

    public LogFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Null gives null and a non-number gives NaN. Negative input also gives NaN, from Math.log.
     */
    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) {
            return null;
        }
        if (a instanceof Number) {
            // Zero gives negative infinity and log(1) gives 0.0. An integer such as 10 is widened
            // to 10.0 before the call.
            Number an = (Number) a;
            return Math.log(an.doubleValue());
        }
        // Strings are not converted, so log('10') is NaN rather than about 2.3.
        return Double.NaN;
    }

}
