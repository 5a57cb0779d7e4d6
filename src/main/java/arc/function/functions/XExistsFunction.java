package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;
import arc.xml.XmlDoc.Node;

import java.util.List;

public class XExistsFunction extends NamedFunction {

  public static final String NAME = "xexists";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XExistsFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns true if the xpath evaluates to an element. If no element is supplied the current document element context is used. Example: xexists(path[,element])";
    }
  };

  public XExistsFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xexists(path)
    // xexists(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XExistsFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);
    // If the element and path can't be resolved the answer is null, not false, so a caller testing
    // the result must handle three outcomes.
    if (elementAndPath == null) {
      return null;
    }

    // Any node kind counts, attributes included, because only whether the lookup result is null is
    // tested.
    Node node = elementAndPath.element().node(elementAndPath.path());
    return node != null;
  }
}
