/*
 * Implements "between", testing whether a value lies in an inclusive numeric range given by a low
 * and a high bound.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class BetweenFunction extends NamedFunction {

    public static final String NAME = "between";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new BetweenFunction(args);
        }

        @Override
        public String name() {
            return BetweenFunction.NAME;
        }

        @Override
        public String description() {
            return "Tests is a supplied numeric value is between two other numeric value, the first lower than the second. Example: between(value,low,high)";
        }
        
    };
    
    public BetweenFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(3,3);
    }

    public BetweenFunction(Function v,Function a,Function b){
        super(FACTORY,ListUtil.list(v,a,b));
    }
    
    @Override
    public Object execute() throws Throwable {
        Object v = argument(0);
        Object a = argument(1);
        Object b = argument(2);
        // All three values must be numbers; any other value, including null, gives false rather
        // than an error.
        if (!(v instanceof Number)){
            return false;
        }
        if (!(a instanceof Number)){
            return false;
        }
        if (!(b instanceof Number)){
            return false;
        }
        Number vn = (Number)v;
        Number an = (Number)a;
        Number bn = (Number)b;
        // Values are compared as doubles, and a high bound below the low bound gives false
        // outright: between(3, 5, 1) is false.
        if (bn.doubleValue() < an.doubleValue()){
            return false;
        }
        // Both bounds are inclusive: between(5, 1, 5) and between(1, 1, 5) are true, while
        // between(5.1, 1, 5) is false.
        if ((vn.doubleValue() >= an.doubleValue()) && (vn.doubleValue() <= bn.doubleValue())){
            return true;
        }
        return false;
    }
}
