/*
 * Implements choose, a multi-way conditional. Arguments are read as test/value pairs, the first
 * test that casts to true selects its paired value, and an odd trailing argument serves as the
 * default.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ChooseFunction extends NamedFunction {

    public static final String NAME = "choose";

    public ChooseFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, Integer.MAX_VALUE);
    }

    public ChooseFunction(Function a, Function b, Function c) {
        super(FACTORY, ListUtil.list(a, b, c));
    }

    @Override
    public Object execute() throws Throwable {
        // An odd number of arguments means the last one is the default.
        int optionLength = numberOfArgs();
        // Leaves the default out of the pair count. For example, five arguments give optionLength
        // 4 and the pairs (0,1) and (2,3).
        if ((numberOfArgs()%2)!=0) optionLength--;
        // Tests are checked left to right, and only the selected value is fetched, so no later
        // test is reached once one succeeds.
        for (int i=0; i<optionLength; i+=2) {
            if (CastFunction.castToBoolean(argument(i)))
                return argument(i+1);
        }
        // When no test is true, this returns the trailing default, or null when every argument
        // belongs to a pair.
        return (numberOfArgs()%2)!=0 ? argument(numberOfArgs()-1) : null;
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ChooseFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the corresponding function to the result multiple option test. Example: choose(test,value[,test,value ..],default)";
        }
    };
}
