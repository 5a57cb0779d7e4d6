/*
 * Joins the members of a collection into one string, each member turned to text by toString and
 * separated by the delimiter. A first argument that is not a collection is returned as its own
 * string form. Null gives null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

/**
 * Function "join": the reverse of "split".
 */
public class JoinFunction extends NamedFunction {

    public static final String NAME = "join";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new JoinFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Joins a collection of values into a string, separated by a delimiter. Example: join(values,'/')";
        }
    };

    public JoinFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public Object execute() throws Throwable {
        Object s = argument(0);
        if (s == null) {
            return null;
        }
        if (!(s instanceof Collection)) {
            return s.toString();
        }
        Object sv = argument(1);
        // A null separator joins members with nothing between them. Members a and b give "ab";
        // with '/' they give "a/b".
        String sep = (sv == null) ? "" : sv.toString();
        // Null members are left out.
        StringBuilder sb = new StringBuilder();
        // first becomes false only after a member is appended, so skipped nulls never add a
        // leading or doubled separator. Members a, null, b with '/' give "a/b".
        boolean first = true;
        for (Object o : (Collection) s) {
            if (o == null) {
                continue;
            }
            if (!first) {
                sb.append(sep);
            }
            sb.append(o.toString());
            first = false;
        }
        return sb.toString();
    }

}
