/*
 * Implements "average", the arithmetic mean of all numeric values among its arguments. execute
 * feeds each argument into a running Total, descending into nested collections. The sum is then
 * divided by the count of numbers found.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class AverageFunction extends NamedFunction {

    public static final String NAME = "average";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new AverageFunction(args);
        }

        @Override
        public String name() {
            return AverageFunction.NAME;
        }

        @Override
        public String description() {
            return "Returns the minimum value in a collection. Example: average(values)";
        }
        
    };
    
    /**
     * Holds a running sum and count; average() returns 0 when nothing was added, rather than
     * dividing 0 by 0.
     */
    private static class Total {
        
        private double _total = 0;
        private int _nb = 0;
        
        public Total(){
            
        }
        
        public void add(double n){
            _total += n;
            _nb++;
        }
        
        public double average(){
            if (_nb==0){
                return 0;
            }
            return _total/((double)_nb);
        }
        
    }
    
    public AverageFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(1,Integer.MAX_VALUE);
    }
    
    @Override
    public Object execute() throws Throwable {
        List<Object> values = arguments();
        // A null argument list yields null rather than 0.
        if (values==null){
            return null;
        }
        Total t = new Total();
        total(values,t);
        return t.average();
    }

    /**
     * Recurses into collections at any depth and skips anything that is neither a collection nor a
     * Number, so strings and nulls do not count toward the divisor. Example: average(1, [2, 3],
     * "x") sums 6 over 3 values, giving 2.0.
     */
    private void total(Collection<Object> values,Total t){
        for (Object o : values){
            if (o instanceof Collection){
                total((Collection)o,t);
                continue;
            }
            if (o instanceof Number){
                t.add(((Number)o).doubleValue());
            }
        }        
    }
}
