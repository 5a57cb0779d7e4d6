/*
 * Implements contains-any, which is true when the first argument shares at least one element with
 * the second. ContainsAllFunction.deriveCollection normalises both arguments, so single values,
 * Collections and ContainerOfValues can be mixed, and CollectionUtil.containsAny does the overlap
 * check.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;
import arc.utils.ListUtil;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public class ContainsAnyFunction extends NamedFunction {

    public static final String NAME = "contains-any";

    public ContainsAnyFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public ContainsAnyFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Collection<Object> source = ContainsAllFunction.deriveCollection(argument(0));
        Collection<Object> sample = ContainsAllFunction.deriveCollection(argument(1));
        // Null or empty inputs on either side give false before any comparison. For example,
        // contains-any(list, 3) compares the list against the one-element list holding 3.
        if (CollectionUtil.isEmpty(source) || CollectionUtil.isEmpty(sample))
            return false;

        return CollectionUtil.containsAny(source, sample);
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ContainsAnyFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Operates on two collections or containers and returns true if the first contains any of the elements of the second value. Example: contains-any(values,values)";
        }
    };
}
