/*
 * Implements log10 for any Number by taking its double value and calling Math.log10.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class Log10Function extends NamedFunction {

    public static final String NAME = "log10";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new Log10Function(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the base 10 logarithm of the specified number. Example: log10(23.2)";
        }
    };

    public Log10Function(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Null gives null and a non-number gives NaN. Negative input also gives NaN, from Math.log10.
     */
    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) {
            return null;
        }
        // Zero gives negative infinity, and a BigDecimal beyond double range becomes infinity
        // through doubleValue. For example, log10(1000) gives 3.0.
        if (a instanceof Number) {
            Number an = (Number) a;
            return Math.log10(an.doubleValue());
        }
        // Text is not parsed, so log10('100') gives NaN rather than 2.
        return Double.NaN;
    }

}
