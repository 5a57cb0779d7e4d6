/*
 * Implements data.size.format, which turns a byte count into readable text. The first argument may
 * be a Number or text parsed as a double. An optional second argument selects base 2
 * (DataSize.bytesToBaseTwoString) or base 10 (DataSize.bytesToString). Null input gives null, and
 * a non-numeric base or any base other than 2 or 10 throws an exception.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.DataSize;
import arc.utils.ListUtil;

import java.util.List;

public class DataSizeFormatFunction extends NamedFunction {

    public static final String NAME = "data.size.format";

    public DataSizeFormatFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 2);
    }

    public DataSizeFormatFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) return null;

        Number n = null;
        if (o instanceof Number)
            n = (Number) o;
        else
            n = Double.parseDouble(o.toString());

        // Base 10 is the default when only one argument is given.
        int base = 10;
        if(numberOfArgs()>1) {
            Object fo = argument(1);
            if(!(fo instanceof Number))
                throw new Exception("data.size.format: expected numeric for base, found: "+fo);
            // Fractional bases are truncated, so 2.9 becomes 2 and selects base two.
            base = ((Number)fo).intValue();
        }

        switch(base) {
            case 2:
                // longValue truncates fractional byte counts, so 1536.7 is formatted as 1536
                // bytes.
                return DataSize.bytesToBaseTwoString(n.longValue());
            case 10:
                return DataSize.bytesToString(n.longValue());
            default:
                throw new Exception("data.size.format: expected 2 or 10 for base, found "+base);
        }
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new DataSizeFormatFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns a human friendly data size in base-10 or base-2 units. Example: data.size.format(value[,base]), where 'base' is 2, 10";
        }
    };
}
