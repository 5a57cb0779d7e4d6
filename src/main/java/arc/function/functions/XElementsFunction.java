package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;

import java.util.List;

public class XElementsFunction extends NamedFunction {

  public static final String NAME = "xelements";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XElementsFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the elements of the xpath from the element. If no element is supplied the current document element context is used. Example: xelements(path[,element])";
    }
  };

  public XElementsFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xelements(path)
    // xelements(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XElementsFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);
    // Null here, rather than an empty list, shows that no element and path could be resolved.
    // Otherwise the list from Element.elements is returned as it is.
    if (elementAndPath == null) {
      return null;
    }

    return elementAndPath.element().elements(elementAndPath.path());
  }
}
