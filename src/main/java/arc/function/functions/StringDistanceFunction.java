/*
 * Measures the distance between two strings with a StringMetric from StringMetricRegistry. The
 * metric is chosen by name from the optional third argument, or the registry default is used.
 * Arguments are converted with toString, and a null first or second argument yields
 * Integer.MAX_VALUE in place of a distance.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.strings.StringMetric;
import arc.strings.StringMetricRegistry;

import java.util.List;

public class StringDistanceFunction extends NamedFunction {

    private static final String NAME = "stringdistance";
    /**
     * Built once when the class is initialised, so the algorithm list comes from what
     * StringMetricRegistry.describe returns at that moment.
     */
    private static final String DESCRIPTION = "Computes the distance between 2 strings. An optional third argument specifies the algorithm. " + StringMetricRegistry.describe();

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new StringDistanceFunction(args);
        }

        public String name() {
            return StringDistanceFunction.NAME;
        }

        public String description() {
            return DESCRIPTION;
        }
    };

    public StringDistanceFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 3);
    }

    public Object execute() throws Throwable {
        StringMetric m;
        // The metric lookup runs before the null checks on the two strings, so it happens even
        // when the result will be Integer.MAX_VALUE.
        if (numberOfArgs() == 3) {
            m = StringMetricRegistry.metric(arg(2));
        } else {
            m = StringMetricRegistry.metric();
        }
        String x = arg(0);
        if (x == null) {
            return Integer.MAX_VALUE;
        }
        String y = arg(1);
        if (y == null) {
            return Integer.MAX_VALUE;
        }
        return m.distance(x, y);
    }

    /**
     * Evaluates argument i and returns its toString, or null for a null value.
     */
    private String arg(int i) throws Throwable {
        Object o = argument(i);
        if (o == null) {
            return null;
        }
        return o.toString();
    }

}
