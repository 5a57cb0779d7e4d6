package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

/**
 * Function "if": the second argument when the test is true, else the third (or null when there is
 * no third). Only the chosen branch is evaluated.
 */
public class IfFunction extends NamedFunction {

    public static final String NAME = "if";

    public IfFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        // The else branch is optional: two or three arguments.
        checkNumberOfArgs(2, 3);
    }

    @Override
    public Object execute() throws Throwable {
        // The test is always evaluated first, and argument 1 is reached only when it casts to
        // true.
        if (CastFunction.castToBoolean(argument(0)))
            return argument(1);
        return numberOfArgs() > 2 ? argument(2) : null;
    }

    /**
     * FACTORY is declared after the constructor that passes it; static fields are set when the
     * class loads, before any instance exists.
     */
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new IfFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the second value if the test is true, otherwise the third value (or null). Example: if(test,value[,else])";
        }
    };
}
