package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.utils.ListUtil;

import java.util.List;

public class XmlFunction extends NamedFunction {

  public static final String NAME = "xml";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XmlFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Converts the input to XML. Example: xml('<r><a>1</a></r>')";
    }
  };

  public XmlFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);
    // xml(value)
    checkNumberOfArgs(1, 1);
  }

  /**
   * Builds the function from two argument functions directly, without the one-argument check that
   * the list constructor runs. Execute reads only the first of them.
   */
  public XmlFunction(Function value, Function separator) {

    super(FACTORY, ListUtil.list(value, separator));
  }

  public Object execute() throws Throwable {

    return XmlUtil.element(argument(0));
  }
}
