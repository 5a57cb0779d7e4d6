/*
 * Implements the two-argument "add" function, which sums numbers or date timestamps and otherwise
 * joins values as text. execute chooses the result type from the runtime types of both evaluated
 * arguments. It tries exact integer pairs first, then BigDecimal pairings, then a double sum, then
 * Date millisecond arithmetic, and finally joins the toString forms.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class AddFunction extends NamedFunction {

    public static final String NAME = "add";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new AddFunction(args);
        }

        @Override
        public String name() {
            return AddFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the sum of the two numeric value. Example: add(numeric1,numeric2)";
        }
        
    };
    
    public AddFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(2,2);
    }

    public AddFunction(Function a,Function b){
        super(FACTORY,ListUtil.list(a,b));
    }
    
    @Override
    public Object execute() throws Throwable {
        Object a = argument(0);
        Object b = argument(1);
        // A null operand yields the other operand unchanged, so add(null, 5) gives 5 and add(null,
        // null) gives null.
        if (a==null){
            return b;
        }
        if (b==null){
            return a;
        }
        if (a instanceof Number){
            Number an = (Number)a;
            if (b instanceof Number){
                Number bn = (Number)b;
                // A Long paired with a Long or an Integer stays in long arithmetic: 2L + 3 gives
                // Long 5.
                if (an instanceof Long){
                    if (bn instanceof Long){
                        return an.longValue() + bn.longValue();
                    } else if (bn instanceof Integer) {
                        return an.longValue() + bn.intValue();
                    }
                }
                // Integer with Integer stays an Integer, and Integer with Long widens to a Long. A
                // Short or Byte paired with an integer type matches none of these branches and
                // ends up in the double sum.
                if (an instanceof Integer){
                    if (bn instanceof Integer){
                        return an.intValue() + bn.intValue();
                    } else if (bn instanceof Long) {
                        return an.longValue() + bn.longValue();
                    }
                }
                // A BigDecimal paired with a Double, Float, Long or Integer converts the partner
                // with BigDecimal.valueOf, so the result stays a BigDecimal: BigDecimal 1.5 +
                // Double 2.0 gives BigDecimal 3.5. Other partner types drop through to the double
                // sum.
                if (an instanceof BigDecimal){
                    if (bn instanceof BigDecimal){
                        return ((BigDecimal)an).add((BigDecimal)bn);
                    } else if (bn instanceof Double) {
                        return ((BigDecimal)an).add(BigDecimal.valueOf(((Double)bn).doubleValue()));
                    } else if (bn instanceof Float) {
                        return ((BigDecimal)an).add(BigDecimal.valueOf(((Float)bn).floatValue()));
                    } else if (bn instanceof Long) {
                        return ((BigDecimal)an).add(BigDecimal.valueOf(((Long)bn).longValue()));
                    } else if (bn instanceof Integer) {
                        return ((BigDecimal)an).add(BigDecimal.valueOf(((Integer)bn).intValue()));
                    }
                } else {
                    // Mirrors the branch above for when only the second operand is a BigDecimal,
                    // so operand order does not change the result type.
                    if (bn instanceof BigDecimal){
                        if (an instanceof Double) {
                            return ((BigDecimal)bn).add(BigDecimal.valueOf(((Double)an).doubleValue()));
                        } else if (an instanceof Float) {
                            return ((BigDecimal)bn).add(BigDecimal.valueOf(((Float)an).floatValue()));
                        } else if (an instanceof Long) {
                            return ((BigDecimal)bn).add(BigDecimal.valueOf(((Long)an).longValue()));
                        } else if (an instanceof Integer) {
                            return ((BigDecimal)bn).add(BigDecimal.valueOf(((Integer)an).intValue()));
                        }                        
                    }
                }
                // Every remaining numeric pairing is summed as a double; for example Integer 1 +
                // Double 0.5 gives 1.5.
                return an.doubleValue() + bn.doubleValue();
            } else if (b instanceof Date){
                Date bd = (Date)b;
                if (an instanceof Long){
                    return an.longValue() + bd.getTime();
                } else if (an instanceof Integer){
                    return an.intValue() + bd.getTime();
                } else {
                    return an.doubleValue() + bd.getTime();
                }
            }
        }
        // Dates are handled as their epoch milliseconds. Date + Date gives the sum of both
        // millisecond values as a Long, and Date + number follows the same Long-or-Double rule as
        // above.
        if (a instanceof Date){
            Date ad = (Date)a;
            if (b instanceof Date){
                Date bd = (Date)b;
                return ad.getTime() + bd.getTime();
            } else if (b instanceof Number){
                Number bn = (Number)b;
                if (bn instanceof Long){
                    return ad.getTime() + bn.longValue();
                } else if (bn instanceof Integer){
                    return ad.getTime() + bn.intValue();
                } else {
                    return ad.getTime() + bn.doubleValue();
                }                
            }
        }
        // Any other pairing, including a number with a non-numeric, non-Date value, is joined as
        // text: add("a", 1) gives "a1".
        if ((a instanceof String)||(b instanceof String)){
            return a.toString() + b.toString();
        }
        return a.toString()+b.toString();
    }
}
