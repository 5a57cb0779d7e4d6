package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;

import java.util.List;

public class XElementFunction extends NamedFunction {

  public static final String NAME = "xelement";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XElementFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the element at this xpath. If no element is supplied the current document element context is used. Example: xelement(path[,element])";
    }
  };

  public XElementFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xelement(path)
    // xelement(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XElementFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);

    // An unresolved element or path gives null. Otherwise whatever Element.element returns for the
    // path is passed straight back with no further check.
    if (elementAndPath == null) {
      return null;
    }
    return elementAndPath.element().element(elementAndPath.path());
  }
}
