/*
 * Implements "all", which evaluates its first argument to a collection and runs the second
 * argument's function once per member. The result is true only if every run casts to true.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class AllFunction extends NamedFunction {

    public static final String NAME = "all";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new AllFunction(args);
        }

        @Override
        public String name() {
            return AllFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the true if all the members of the given collection are true for the given function. Example: all(collection,function)";
        }
        
    };
    
    public AllFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(2,2);
    }
    
    @Override
    public Object execute() throws Throwable {
        // The first argument is evaluated to a value, while the second is taken as a function so
        // it can be run once per member.
        Object value = argument(0);
        Function f = function(1);
        if (value instanceof Collection){
            Collection c = (Collection)value;
            // An empty collection gives false, the same as a value that is not a collection.
            if (c.isEmpty()){
                return false;
            }
            // Pushes a member context whose value is set before each run, so the function can read
            // the member being tested. The finally block pops it even on an early false return or
            // an exception. Example: all([1, 2, 0], f), where f yields the member, stops at 0 and
            // returns false.
            MemberFunction.MemberContext mc = MemberFunction.pushContext();
            try {
                for (Object o : c){
                    mc.set(o);
                    if (!(CastFunction.castToBoolean(f.execute()))){
                        return false;
                    }
                }
            } finally{
                MemberFunction.popContext();
            }
            return true;
        }
        return false;
    }
}
