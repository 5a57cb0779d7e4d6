/*
 * Implements contains-all, which tests whether the first argument holds every element of the
 * second. Both arguments go through deriveCollection: a Collection is used as itself, a
 * ContainerOfValues gives its contained values, and any other single value becomes a one-element
 * list. ContainsAnyFunction reuses the same helper.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.visit.ContainerOfValues;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public class ContainsAllFunction extends NamedFunction {

    public static final String NAME = "contains-all";

    public ContainsAllFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public ContainsAllFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Collection<Object> source = deriveCollection(argument(0));
        Collection<Object> sample = deriveCollection(argument(1));

        // A null or empty side returns false here, so an empty sample never counts as contained.
        if (CollectionUtil.isEmpty(source) || CollectionUtil.isEmpty(sample))
            return false;

        return CollectionUtil.containsAll(source, sample);
    }

    /**
     * Public and static so sibling functions share the same conversion. For example, the string a
     * becomes a list holding a, while a Collection is returned by cast without copying.
     */
    public static final Collection<Object> deriveCollection(Object o) throws Throwable {
        if (o == null) return null;

        Collection<Object> col = null;
        if (o instanceof Collection) {
            col = (Collection<Object>) o;
        }
        else
        if (o instanceof ContainerOfValues) {
            ContainerOfValues<Object> cov = (ContainerOfValues<Object>) o;
            col = cov.containedValues();
        }
        else
            col = ListUtil.list(o);

        return col;
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ContainsAllFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Operates on two collections or containers and returns true if the first contains all of the elements of the second value. Example: contains-any(values,values)";
        }
    };
}
