/*
 * Splits the string form of the first argument on a regular expression given as the second and
 * returns the pieces as a list. A null in either argument, or a split that leaves no pieces, gives
 * null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class SplitFunction extends NamedFunction {

    public static final String NAME = "split";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new SplitFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Splits a string into a collection of values using a delimiter token. Example: split(value,'/')";
        }
    };

    public SplitFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public SplitFunction(Function a, Function b, Function c) {
        super(FACTORY, ListUtil.list(a, b, c));
    }

    public Object execute() throws Throwable {
        Object s = argument(0);
        if (s == null) {
            return null;
        }
        Object sv = argument(1);
        if (sv == null) {
            return null;
        }
        // The delimiter is a regex, so split('a.b','.') matches every character and leaves only
        // empty strings, which split drops, giving null here. Trailing empty pieces are always
        // removed, so 'a//' split on '/' gives ['a'].
        String[] ss = s.toString().split(sv.toString());
        if (ss == null || ss.length == 0) {
            return null;
        }
        return ListUtil.list(ss);
    }

}
