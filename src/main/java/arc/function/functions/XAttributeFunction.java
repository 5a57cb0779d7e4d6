package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;
import arc.xml.XmlDoc.Attribute;
import arc.xml.XmlDoc.Node;

import java.util.List;

public class XAttributeFunction extends NamedFunction {

  public static final String NAME = "xattribute";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XAttributeFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the attribute at this xpath. If no element is supplied the current document element context is used. Example: xattribute(path[,element])";
    }
  };

  public XAttributeFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xattribute(path)
    // xattribute(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XAttributeFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);

    if (elementAndPath == null) {
      return null;
    }
    Node node = elementAndPath.element().node(elementAndPath.path());
    // A missing node, or a node of any kind other than Attribute, gives null rather than an error.
    if (node == null || !(node instanceof Attribute)) {
      return null;
    }
    return (Attribute) node;
  }
}
