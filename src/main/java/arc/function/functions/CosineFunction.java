/*
 * Implements cos, which returns the cosine of its single numeric argument in radians. A null
 * argument passes through as null, non-numeric values give NaN, and FACTORY registers the function
 * under the name cos.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class CosineFunction extends NamedFunction {

    public static final String NAME = "cos";

    public CosineFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    public CosineFunction(Function a) {
        super(FACTORY, ListUtil.list(new Function[]{a}));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a == null) return null;

        // Every numeric branch widens to double before Math.cos, so the result is a Double. For
        // example, the Integer 0 gives 1.0.
        if (a instanceof Integer) return Math.cos(((Integer) a).intValue());
        if (a instanceof Long) return Math.cos(((Long) a).longValue());
        if (a instanceof Short) return Math.cos(((Short) a).shortValue());
        if (a instanceof Number) return Math.cos(((Number) a).doubleValue());

        // Strings are not parsed, so cos applied to the text 1 gives NaN, not the cosine of 1.
        return Double.NaN;
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new CosineFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the trigonometric cosine of an angle. Example: cos(23.2)";
        }
    };
}
