package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;
import arc.utils.Transform;
import arc.utils.Transformer;
import arc.xml.XmlDoc.Attribute;
import arc.xml.XmlDoc.Node;

import java.util.List;

public class XAttributesFunction extends NamedFunction {

  public static final String NAME = "xattributes";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XAttributesFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the attributes of the xpath from the element. If no element is supplied the current document element context is used. Example: xattributes(path[,element])";
    }
  };

  public XAttributesFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xattributes(path)
    // xattributes(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XAttributesFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);

    if (elementAndPath == null) {
      return null;
    }
    List<Attribute> result = Transform.transform(elementAndPath.element().nodes(elementAndPath.path()), new Transformer<Node, Attribute>() {

      @Override
      public Attribute transform(Node from) {

        // A node that is not an Attribute maps to null here instead of being cast, so matches of
        // other node kinds never raise a ClassCastException.
        return from instanceof Attribute ? (Attribute) from : null;
      }
    });
    return result;
  }
}
