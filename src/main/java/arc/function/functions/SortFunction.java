/*
 * Gathers all arguments into one new list, flattening nested collections at any depth, and sorts
 * it in natural order with Collections.sort. Example: sort(list(3,1), 2) gives [1, 2, 3].
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SortFunction extends NamedFunction {

    public static final String NAME = "sort";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new SortFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the sorted collection of objects. Example: sort(values)";
        }
    };

    public SortFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, Integer.MAX_VALUE);
    }

    public Object execute() throws Throwable {
        List<Object> values = arguments();
        List sl = new ArrayList();
        addObjectCollectionsToList(sl, values);
        // Elements must be mutually Comparable; mixing strings with numbers, or a null element,
        // makes Collections.sort throw.
        Collections.sort(sl);
        return sl;
    }

    /**
     * Walks the values depth first and appends each non-collection item in iteration order, so
     * nested lists keep their relative order before sorting.
     */
    public static void addObjectCollectionsToList(List<Object> list, Collection<Object> values) {
        for (Object o : values) {
            if (o instanceof Collection) {
                addObjectCollectionsToList(list, (Collection) o);
            } else {
                list.add(o);
            }
        }
    }

}
