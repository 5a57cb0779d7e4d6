/*
 * Implements "any", which evaluates its first argument to a collection and runs the second
 * argument's function once per member. The result is true as soon as one run casts to true.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class AnyFunction extends NamedFunction {

    public static final String NAME = "any";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new AnyFunction(args);
        }

        @Override
        public String name() {
            return AnyFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the true if any of the members of the given collection are true for the given function. Example: any(collection,function)";
        }
        
    };
    
    public AnyFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(2,2);
    }
    
    @Override
    public Object execute() throws Throwable {
        Object value = argument(0);
        Function f = function(1);
        if (value instanceof Collection){
            Collection c = (Collection)value;
            // An empty collection gives false, the same as a value that is not a collection.
            if (c.isEmpty()){
                return false;
            }
            // Pushes a member context whose value is set before each run, and the finally block
            // pops it even on an early return or an exception. Example: any([0, 0, 3], f), where f
            // yields the member, returns true at the third member; if no member passes, the result
            // is false.
            MemberFunction.MemberContext mc = MemberFunction.pushContext();
            try {
                for (Object o : c){
                    mc.set(o);
                    if (CastFunction.castToBoolean(f.execute())){
                        return true;
                    }
                }
            } finally{
                MemberFunction.popContext();
            }
            return false;
        }
        return false;
    }
}
