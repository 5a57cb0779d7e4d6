/*
 * Rounds a number to the nearest value, optionally at a given count of decimal places. Without
 * places it uses Math.round and returns a Long, with halves going up, so 2.5 gives 3 and -2.5
 * gives -2. With places it parses the argument as an integer and delegates to NumberUtil.round.
 * Non-numeric input gives null.
 */
package arc.function.functions;

import arc.dtype.IntegerType;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;
import arc.utils.NumberUtil;

import java.util.List;

public class RoundFunction extends NamedFunction {

    public static final String NAME = "round";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new RoundFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Rounds a number to the nearest number with N decimal places. Example: round(number,[places]). If not specified, 'places' defaults to zero.";
        }
    };

    public RoundFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 2);
    }

    public RoundFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object o = argument(0);
        Object places = numberOfArgs() > 1 ? argument(1) : null;
        if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            if (places == null) {
                return Math.round(v);
            } else {
                try {
                    int p = IntegerType.intValue(places.toString());
                    return NumberUtil.round(v, p);
                } catch (Throwable t) {
                    throw new Exception("Invalid 'places' argument (expected integer): " + places.toString());
                }
            }
        }
        return null;
    }
}
