/*
 * Implements contains-all-words. Both arguments are turned into text, TextToWord.allWords splits
 * the second into words, and TextToWord.containsAll decides whether the first text holds every one
 * of them.
 */
package arc.function.functions;

import arc.dictionary.TextToWord;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ContainsAllWordsFunction extends NamedFunction {

    public static final String NAME = "contains-all-words";

    public ContainsAllWordsFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    public ContainsAllWordsFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    @Override
    public Object execute() throws Throwable {
        Object source = argument(0);
        // A null source or null word list yields false rather than null, and the second argument
        // is not fetched when the source is null.
        if (source == null) return false;

        Object value = argument(1);
        if (value == null) return false;

        return TextToWord.containsAll(source.toString(), TextToWord.allWords(value.toString()));
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new ContainsAllWordsFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns true if the value contains all the given words. Example: contains-all-words(value,words)";
        }
    };


}
