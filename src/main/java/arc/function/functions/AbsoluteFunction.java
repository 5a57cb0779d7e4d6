/*
 * Implements the one-argument "abs" function, built through FACTORY, returning the magnitude of a
 * numeric argument.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class AbsoluteFunction extends NamedFunction {

    public static final String NAME = "abs";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new AbsoluteFunction(args);
        }

        @Override
        public String name() {
            return AbsoluteFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the absolute value of a number (the magnitude).";
        }
        
    };
    
    public AbsoluteFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(1,1);
    }

    public AbsoluteFunction(Function a,Function b){
        super(FACTORY,ListUtil.list(a,b));
    }
    
    /**
     * Null yields null and a non-numeric value yields NaN. Integer and Long keep their type, a
     * Short is widened and comes back as an Integer, and any other Number, such as a BigDecimal,
     * becomes a Double: abs(-3) gives Integer 3, abs(BigDecimal -2.5) gives Double 2.5.
     */
    @Override
    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a==null){
            return null;
        }
        if (a instanceof Integer){
            return Math.abs((Integer)a);
        }
        if (a instanceof Long){
            return Math.abs((Long)a);
        }
        if (a instanceof Short){
            return Math.abs((Short)a);
        }
        if (a instanceof Number){
            return Math.abs(((Number)a).doubleValue());
        }
        return Double.NaN;
    }
}
