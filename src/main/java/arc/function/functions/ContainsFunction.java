/*
 * Implements contains, a membership or substring test chosen by the type of the first argument. A
 * Collection is checked for membership, and strings and any other object are searched as toString
 * text for a substring. A ContainerOfValues is asked for a CastToStringValue wrapping the value's
 * text. A null on either side gives false.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;
import arc.visit.CastToStringValue;
import arc.visit.ContainerOfValues;

import java.util.Collection;
import java.util.List;

public class ContainsFunction extends NamedFunction {

    public static final String NAME = "contains";

    public ContainsFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public ContainsFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Object source = argument(0);
        Object value = argument(1);

        if (source == null || value == null) return false;
        if (source instanceof Collection) {
            // Uses the collection's equals-based lookup, so the Integer 3 does not match the
            // string 3.
            return ((Collection) source).contains(value);
        }
        else if (source instanceof String) {
            return source.toString().contains(value.toString());
        }
        else if (source instanceof ContainerOfValues) {
            ContainerOfValues c = (ContainerOfValues) source;
            // The value is passed in its string form, so container lookups compare by text rather
            // than by the original type.
            return c.containsValue(new CastToStringValue(value==null?null:value.toString()));
        }
        else {
            // In this fallback, source 12345 and value 34 are compared as text, giving true.
            String s = source.toString();
            return s.contains(value.toString());
        }
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ContainsFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns true if the first value contains the second value. Example: contains(value,value). If the value is a collection, or container, then return true if the value is a member.";
        }
    };

}
