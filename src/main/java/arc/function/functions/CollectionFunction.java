/*
 * Implements collection, which returns what arguments() yields for its one or more arguments, so
 * an expression can build a list of values inline.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class CollectionFunction extends NamedFunction {

    public static final String NAME = "collection";

    public CollectionFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        // Bounds of 1 and Integer.MAX_VALUE mean at least one argument with no practical upper
        // limit.
        checkNumberOfArgs(1, Integer.MAX_VALUE);
    }

    @Override
    public Object execute() throws Throwable {
        return arguments();
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new CollectionFunction(args);
        }

        public String name() {
            return CollectionFunction.NAME;
        }

        public String description() {
            return "Returns a collection of the supplied objects. Example: collection(value[,value]+)";
        }
    };
}
