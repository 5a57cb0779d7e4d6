/*
 * Finds where argument 1 occurs in argument 0. A collection is walked in iteration order and
 * matched with EqualsFunction.equals. Any other value is turned to text and searched with
 * String.indexOf.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

/**
 * Function "indexof": the position of a value in a collection, or of a substring in a string,
 * counted from 0; -1 if not found.
 */
public class IndexOfFunction extends NamedFunction {

    public static final String NAME = "indexof";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new IndexOfFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the position (from 0) of the second value in the first, a string or a collection, or -1 if it is not found. Example: indexof(value,'/')";
        }
    };

    public IndexOfFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public Object execute() throws Throwable {
        Object s = argument(0);
        // A null container, or a null search value below, gives null rather than -1.
        if (s == null) {
            return null;
        }
        Object sv = argument(1);
        if (sv == null) {
            return null;
        }
        if (s instanceof Collection) {
            // The position follows iteration order and the first match wins, so duplicates give
            // their earliest position.
            int i = 0;
            for (Object o : (Collection) s) {
                if (EqualsFunction.equals(o, sv)) {
                    return i;
                }
                i++;
            }
            return -1;
        }
        // Other values are compared as text: indexof(123, 2) searches "123" for "2" and gives 1.
        return s.toString().indexOf(sv.toString());
    }

}
