package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;

import java.util.List;

public class XCountFunction extends NamedFunction {

  public static final String NAME = "xcount";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XCountFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns count of the elements returned by the xpath. If no element is supplied the current document element context is used. Example: xcount(path[,element])";
    }
  };

  public XCountFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xcount(path)
    // xcount(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XCountFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);
    // When the element and path can't be resolved, the result is null rather than zero, so callers
    // have to handle a null count.
    if (elementAndPath == null) {
      return null;
    }

    return elementAndPath.element().count(elementAndPath.path());
  }
}
