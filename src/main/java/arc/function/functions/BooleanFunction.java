/*
 * Implements "boolean", which casts its single argument with CastFunction.castToBoolean.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class BooleanFunction extends NamedFunction {

    public static final String NAME = "boolean";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new BooleanFunction(args);
        }

        @Override
        public String name() {
            return BooleanFunction.NAME;
        }

        @Override
        public String description() {
            return "Casts the input to a boolean value. Example: boolean(value)";
        }
        
    };
    
    public BooleanFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(1,1);
    }

    public BooleanFunction(Function f){
        super(FACTORY,ListUtil.list(f));
    }
    
    /**
     * Lets a NamedFunction argument supply its own boolean form through booleanFunction(). When it
     * does, that function is returned in place of this wrapper; otherwise the wrapper itself is
     * kept and execute does the cast.
     */
    @Override
    protected Function bind() throws Throwable {
        Function f = function(0);
        if (f instanceof NamedFunction){
            NamedFunction nf = (NamedFunction)f;
            Function bf = nf.booleanFunction();
            if (bf!=null){
                return bf;
            }
        }
        return this;
    }

    /**
     * Follows the castToBoolean rules: boolean(0) is false and boolean("yes") is true.
     */
    @Override
    public Object execute() throws Throwable {
        return CastFunction.castToBoolean(argument(0));
    }
}
