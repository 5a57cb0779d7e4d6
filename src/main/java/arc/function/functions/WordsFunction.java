/*
 * Splits a text argument into words through TextToWord.allWords. For a collection argument it
 * splits each element the same way and concatenates all the words into one flat list.
 */
package arc.function.functions;

import arc.dictionary.TextToWord;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WordsFunction extends NamedFunction {

  public static final String NAME = "words";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new WordsFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the tokenized words in a string value. Example: tokenize(value)";
    }
  };

  public WordsFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);
    // words(text)
    checkNumberOfArgs(1, 1);
  }

  public Object execute() throws Throwable {

    Object value = argument(0);
    if (value == null) {
      return null;
    }
    // Each element is turned into text with toString before it is split, so elements that are not
    // strings are split by their text form, and a null element throws NullPointerException. If
    // allWords yields two words for the first element and one for the second, the result holds
    // three words in that order. The size passed to the list is only its starting capacity, so the
    // list can grow past the element count.
    if (value instanceof Collection) {
      Collection values = (Collection) value;
      List<String> results = new ArrayList<String>(values.size());
      for (Object v : values) {
        List<String> tokens = TextToWord.allWords(v.toString());
        results.addAll(tokens);
      }
      return results;
    } else {
      List<String> lines = TextToWord.allWords(value.toString());
      return lines;
    }
  }
}
