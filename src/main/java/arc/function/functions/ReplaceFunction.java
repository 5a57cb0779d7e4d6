/*
 * Regex search and replace: String.replaceAll replaces every match of the second argument in the
 * first with the third. A Collection first argument gives a list with one replaced string per
 * element, in iteration order; any other value is converted with toString. A null in any argument
 * returns null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReplaceFunction extends NamedFunction {

    public static final String NAME = "replace";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new ReplaceFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns a result of the replacement using regular expression. Example: replace(value,regex,replacement)";
        }
    };

    public ReplaceFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(3, 3);
    }

    public ReplaceFunction(Function a, Function b, Function c) {
        super(FACTORY, ListUtil.list(a, b, c));
    }

    public Object execute() throws Throwable {
        Object s = argument(0);
        if (s == null) {
            return null;
        }
        Object re = argument(1);
        if (re == null) {
            return null;
        }
        Object rep = argument(2);
        if (rep == null) {
            return null;
        }
        if (s instanceof Collection) {
            // multiple values
            Collection c = (Collection) s;
            List<String> rs = new ArrayList<String>(c.size());
            for (Object o : c) {
                // The replacement is not literal: $n refers to a group and a backslash escapes, so
                // replace('a-b','(\\w)-(\\w)','$2-$1') gives 'b-a'.
                rs.add(o.toString().replaceAll(re.toString(), rep.toString()));
            }
            return rs;
        } else {
            return s.toString().replaceAll(re.toString(), rep.toString());
        }
    }

}
