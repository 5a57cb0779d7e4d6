/*
 * Implements "asin", the one-argument arc sine, built through FACTORY.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ArcSineFunction extends NamedFunction {

    public static final String NAME = "asin";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new ArcSineFunction(args);
        }

        @Override
        public String name() {
            return ArcSineFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the arc sine of a value; the returned angle is in the range -pi/2 through pi/2. Example: asin(23.2)";
        }
        
    };
    
    public ArcSineFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(1,1);
    }

    public ArcSineFunction(Function a){
        super(FACTORY,ListUtil.list(a));
    }
    
    /**
     * Null gives null and non-numeric values give NaN. Every number is widened to double before
     * Math.asin, so a numeric argument always yields a Double in radians. Inputs outside -1 to 1
     * yield NaN, as Math.asin defines: asin(0) gives 0.0, asin(1) about 1.5708.
     */
    @Override
    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a==null){
            return null;
        }
        if (a instanceof Integer){
            return Math.asin((Integer)a);
        }
        if (a instanceof Long){
            return Math.asin((Long)a);
        }
        if (a instanceof Short){
            return Math.asin((Short)a);
        }
        if (a instanceof Number){
            return Math.asin(((Number)a).doubleValue());
        }
        return Double.NaN;
    }
}
