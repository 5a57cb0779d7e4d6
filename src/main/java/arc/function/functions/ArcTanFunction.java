/*
 * Implements "atan", the one-argument arc tangent, built through FACTORY.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ArcTanFunction extends NamedFunction {

    public static final String NAME = "atan";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new ArcTanFunction(args);
        }

        @Override
        public String name() {
            return ArcTanFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the arc tangent of a value; the returned angle is in the range -pi/2 through pi/2. Example: atan(23.2)";
        }
        
    };
    
    public ArcTanFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(1,1);
    }

    public ArcTanFunction(Function a){
        super(FACTORY,ListUtil.list(a));
    }
    
    /**
     * Null gives null and non-numeric values give NaN. Every number is widened to double before
     * Math.atan, so a numeric argument always yields a Double in radians. Any finite input is
     * accepted: atan(1) gives about 0.7854, and very large inputs approach pi/2.
     */
    @Override
    public Object execute() throws Throwable {
        Object a = argument(0);
        if (a==null){
            return null;
        }
        if (a instanceof Integer){
            return Math.atan((Integer)a);
        }
        if (a instanceof Long){
            return Math.atan((Long)a);
        }
        if (a instanceof Short){
            return Math.atan((Short)a);
        }
        if (a instanceof Number){
            return Math.atan(((Number)a).doubleValue());
        }
        return Double.NaN;
    }
}
