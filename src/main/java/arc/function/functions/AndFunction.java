/*
 * Implements "and" over two or more arguments, casting each with castToBoolean and answering true
 * only if all of them are true.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class AndFunction extends NamedFunction {

    public static final String NAME = "and";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new AndFunction(args);
        }

        @Override
        public String name() {
            return AndFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the true if both functions are true. Example: and(function,function[,function])";
        }
        
    };
    
    public AndFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        // The list constructor requires at least two arguments and sets no practical upper limit.
        checkNumberOfArgs(2,Integer.MAX_VALUE);
    }

    public AndFunction(Function a,Function b){
        super(FACTORY,ListUtil.list(a,b));
    }
    
    @Override
    public Object execute() throws Throwable {
        // Arguments are fetched in order and the loop stops at the first false one, so later
        // arguments are never requested. Example: and(1, 0, x) returns false after the second
        // argument without reading x; a null argument also counts as false.
        int nb = numberOfArgs();
        for (int i=0;i<nb;i++){
            Object o = argument(i);
            boolean tf = CastFunction.castToBoolean(o);
            if (!tf){
                return false;
            }
        }
        return true;
    }
}
