/*
 * Implements "cast", which converts a value to a named type through DataTypeFactory. It also
 * provides castToBoolean, the truth rule the other functions here use to get a boolean from an
 * arbitrary value.
 */
package arc.function.functions;

import arc.dtype.DataTypeFactory;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class CastFunction extends NamedFunction {

    public static final String NAME = "cast";
    
    public static final FunctionFactory FACTORY = new FunctionFactory(){

        @Override
        public Function create(List<Function> args) throws Throwable {
            return new CastFunction(args);
        }

        @Override
        public String name() {
            return CastFunction.NAME;
        }

        @Override
        public String description() {
            return "Casts the value to the type provided. Example: cast(value,type)";
        }
        
    };
    
    public CastFunction(List<Function> args) throws Throwable {
        super(FACTORY,args);
        checkNumberOfArgs(2,2);
    }

    /**
     * Wraps the type name in an IdentityFunction so it travels as the second argument like any
     * other.
     */
    public CastFunction(Function f,String type){
        super(FACTORY, ListUtil.list(f,new IdentityFunction(type)));
    }
    
    @Override
    public Object execute() throws Throwable {
        // The value is converted from its string form, with the target type taken from the second
        // argument's string form.
        Object o = argument(0);
        String type = argument(1).toString();
        return DataTypeFactory.convertToNativeType(o.toString(),type);
    }

    /**
     * Null is false, and a number is false only when it equals zero, so 0 and 0.0 are false while
     * 0.5 and NaN are true. A Boolean gives its own value. Strings are trimmed and matched
     * ignoring case: "true" and "yes" give true, "false" and "no" give false. Any other string,
     * such as "maybe", gives true, as does any other object type.
     */
    public static boolean castToBoolean(Object o){
        if (o==null){
            return false;
        }
        if (o instanceof Number){
            Number n = (Number)o;
            if (n.doubleValue()==0){
                return false;
            } else {
                return true;
            }
        } else if (o instanceof Boolean){
            return ((Boolean)o).booleanValue();
        } else if (o instanceof String){
            String s = o.toString().trim();
            if (s.equalsIgnoreCase("true")){
                return true;
            }
            if (s.equalsIgnoreCase("false")){
                return false;
            }
            if (s.equalsIgnoreCase("yes")){
                return true;
            }
            if (s.equalsIgnoreCase("no")){
                return false;
            }
        }
        return true;
    }
}
