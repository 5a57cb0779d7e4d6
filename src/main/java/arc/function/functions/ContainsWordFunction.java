/*
 * Implements contains-word. Both arguments are converted with toString, and TextToWord.contains
 * decides whether the first text contains the second as a word. A null on either side gives false.
 */
package arc.function.functions;

import arc.dictionary.TextToWord;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ContainsWordFunction extends NamedFunction {

    public static final String NAME = "contains-word";

    public ContainsWordFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public ContainsWordFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Object source = argument(0);
        // Returning false here means the second argument is not fetched when the source is null.
        if (source == null) return false;

        Object value = argument(1);
        if (value == null) return false;

        return TextToWord.contains(source.toString(), value.toString());
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ContainsWordFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns true if the value contains the word. Example: contains-word(value,word)";
        }
    };

}
