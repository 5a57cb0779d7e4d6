/*
 * Implements checksum. execute takes the single argument's toString text and returns its CRC-32
 * checksum as eight uppercase hex digits. A Collection argument is handled element by element and
 * gives a list of checksums in iteration order. A null argument gives null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;

public class ChecksumFunction extends NamedFunction {

    public static final String NAME = "checksum";

    public ChecksumFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    public ChecksumFunction(Function f) {
        super(FACTORY, ListUtil.list(new Function[]{f}));
    }

    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) return null;

        // Each element is checksummed on its own, and a null element produces a null entry in the
        // returned list.
        if (o instanceof Collection) {
            Collection c = (Collection) o;
            List<String> rs = new ArrayList<String>(c.size());
            for (Object obj : c)
                rs.add(generateChecksum(obj));
            return rs;
        }

        return generateChecksum(o);
    }

    private static String generateChecksum(Object value) {
        if (value == null) return null;

        CRC32 crc = new CRC32();

        // getBytes uses the platform default charset, so text outside ASCII can checksum
        // differently on different platforms.
        crc.update(value.toString().getBytes());

        String result = Long.toHexString(crc.getValue()).toUpperCase();
        // Left-pads with zeros to eight digits. For example, the five-character hex 1A2B3 takes
        // substring(5) of the zeros, which is 000, giving 0001A2B3.
        if (result.length() < 8)
            result = "00000000".substring(result.length()) + result;
        return result;
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ChecksumFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns an 8 character CRC-32 checksum for the supplied string value. Example: checksum(value)";
        }
    };
}
