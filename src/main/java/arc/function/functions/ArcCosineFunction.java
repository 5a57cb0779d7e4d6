/*
 * Implements "acos", the one-argument arc cosine, built through FACTORY.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ArcCosineFunction extends NamedFunction {

    public static final String NAME = "acos";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new ArcCosineFunction(args);
        }

        @Override
        public String name() {
            return ArcCosineFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the arc cosine of a value; the returned angle is in the range 0.0 through pi. Example: acos(23.2)";
        }
        
    };
    
    public ArcCosineFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(1,1);
    }

    public ArcCosineFunction(Function a){
        super(FACTORY,ListUtil.list(a));
    }
    
    /**
     * Null gives null and non-numeric values give NaN. Every number is widened to double before
     * Math.acos, so a numeric argument always yields a Double in radians. Inputs outside -1 to 1
     * yield NaN, as Math.acos defines: acos(1) gives 0.0, acos(0) about 1.5708.
     */
    @Override
    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a==null){
            return null;
        }
        if (a instanceof Integer){
            return Math.acos((Integer)a);
        }
        if (a instanceof Long){
            return Math.acos((Long)a);
        }
        if (a instanceof Short){
            return Math.acos((Short)a);
        }
        if (a instanceof Number){
            return Math.acos(((Number)a).doubleValue());
        }
        return Double.NaN;
    }
}
