package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;

import java.util.List;

public class XNodeFunction extends NamedFunction {

  public static final String NAME = "xnode";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XNodeFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the node at this xpath. If no element is supplied the current document element context is used. Example: xnode(path[,element])";
    }
  };

  public XNodeFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xnode(path)
    // xnode(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XNodeFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);

    // Null is returned when the element or path is unresolved; otherwise the result of
    // Element.node passes through unchanged.
    if (elementAndPath == null) {
      return null;
    }
    return elementAndPath.element().node(elementAndPath.path());
  }
}
