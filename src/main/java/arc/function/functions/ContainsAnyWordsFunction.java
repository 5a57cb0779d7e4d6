/*
 * Implements contains-any-words. TextToWord.allWords splits the second argument's text into words,
 * and the result is true when the first argument's text contains at least one of them. A third
 * constructor stores two raw objects without argument functions, and only toString reads them.
 */
package arc.function.functions;

import arc.dictionary.TextToWord;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ContainsAnyWordsFunction extends NamedFunction {

    public static final String NAME = "contains-any-words";

    public ContainsAnyWordsFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public ContainsAnyWordsFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    /**
     * Holds the raw values from the object constructor; execute never reads them.
     */
    private Object _o, _value;
    
    public ContainsAnyWordsFunction(Object o, Object value){
        // Passes a null argument list, and toString treats a numberOfArgs() of zero as this form.
        super(FACTORY, null);
        _o = o;
        _value = value;
    }

    public Object execute() throws Throwable {
        Object source = argument(0);
        if (source == null) return false;

        Object value = argument(1);
        if (value == null) return false;

        return TextToWord.containsAny(source.toString(), TextToWord.allWords(value.toString()));
    }

    @Override
    public String toString() {
        // In this form, prints name() followed by the two stored values in parentheses, separated
        // by a comma, in place of the argument functions.
        if(numberOfArgs()==0)
            return name()+"("+_o.toString()+","+_value.toString()+")";
        return super.toString();
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ContainsAnyWordsFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns true if the value contains the second value. Example: contains-any-words(value,values)";
        }
    };

}
