/*
 * Implements data.size.parse, which turns text such as 12.23MB into a byte count through
 * DataSize.stringToBytes. Numbers pass through unchanged, and null gives null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.DataSize;
import arc.utils.ListUtil;

import java.util.List;

public class DataSizeParseFunction extends NamedFunction {

    public static final String NAME = "data.size.parse";

    public DataSizeParseFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Builds the two-entry argument list directly, so the count check in the list constructor is
     * not run.
     */
    public DataSizeParseFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) return null;
        // Numbers are returned with no rounding or type change, so 1.5 stays 1.5 rather than
        // becoming a whole byte count.
        if(o instanceof Number) return (Number) o;
        return DataSize.stringToBytes(o.toString());
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new DataSizeParseFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns a the number of bytes parsed from a human friendly data size like '12.23MB'. Example: data.size.parse(value)";
        }
    };
}
