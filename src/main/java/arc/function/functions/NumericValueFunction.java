/*
 * Maps a single argument to the Unicode numeric value of a character, using
 * Character.getNumericValue on either a Character or the first char of a non-empty String. Null,
 * empty strings and every other type return 0.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.StringUtil;

import java.util.List;

public class NumericValueFunction extends NamedFunction {

    public static final String NAME = "character-to-numeric-value";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new NumericValueFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the numeric value of the supplied unicode character (4=4, B=11, c=11, etc), if a string is supplied the numeric value of the first character is returned. Example: numeric-value('A')";
        }
    };

    public NumericValueFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        // Exactly one argument is accepted.
        checkNumberOfArgs(1, 1);
    }

    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) {
            return 0;
        }
        if (o instanceof String) {
            String v = (String) o;
            if (StringUtil.hasValue(v)) {
                char c = v.charAt(0);
                // Letters count as digits above nine, so 'B' and 'b' both give 11. A character
                // with no numeric value gives -1, and one whose value is not a non-negative
                // integer gives -2.
                int i = Character.getNumericValue(c);
                return i;
            }
        }
        if (o instanceof Character) {
            Character v = (Character) o;
            return Character.getNumericValue(v);
        }
        return 0;
    }
}
