package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;

import java.util.List;

public class XValueFunction extends NamedFunction {

  public static final String NAME = "xvalue";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XValueFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the value of the xpath from the element. If no element is supplied the current document element context is used. A third argument can be used to specify the sparator - if not specified, then adds a space. To put onto separate lines, the separator may be specified as \\n. Example: xvalue(path[,element[,separator]])";
    }
  };

  public XValueFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xvalue(path)
    // xvalue(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XValueFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);
    return execute(elementAndPath);
  }

  /**
   * A null pair gives null; otherwise the result of Element.value for the path is returned
   * unchanged.
   */
  public static Object execute(ElementAndPath elementAndPath) throws Throwable {

    if (elementAndPath == null) {
      return null;
    }
    return elementAndPath.element().value(elementAndPath.path());
  }
}
