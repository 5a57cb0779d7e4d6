/*
 * Truncates a number to an optional count of decimal places. With no places, or places of 0, the
 * value is cast to long and returned as a Long; otherwise a Double is returned. Non-numeric input
 * gives null.
 */
package arc.function.functions;

import arc.dtype.IntegerType;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class RoundDownFunction extends NamedFunction {

    public static final String NAME = "rounddown";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new RoundDownFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Rounds a number down to the nearest number with N decimal places. Example: rounddown(number,[places]). If not specified, 'places' defaults to zero.";
        }
    };

    public RoundDownFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 2);
    }

    public RoundDownFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object o = argument(0);
        Object places = numberOfArgs() > 1 ? argument(1) : null;
        if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            if (places == null) {
                // The long cast drops the fraction toward zero, so 2.7 gives 2 and -2.7 gives -2.
                return ((long) v);
            } else {
                try {
                    int p = IntegerType.intValue(places.toString());
                    if (p == 0) {
                        return ((long) v);
                    }
                    // Example with places 2: 3.14159 is scaled to 314.159, cut to 314, then
                    // divided back to 3.14. A negative p skips both loops, so the value is simply
                    // truncated and returned as a Double.
                    for (int i = 0; i < p; i++) {
                        v *= 10;
                    }
                    v = (long) v;
                    for (int i = 0; i < p; i++) {
                        v /= 10;
                    }
                    return v;
                } catch (Throwable t) {
                    throw new Exception("Invalid 'places' argument (expected integer): " + places.toString());
                }
            }
        }
        return null;
    }
}
