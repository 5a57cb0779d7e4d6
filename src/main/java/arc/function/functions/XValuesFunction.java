package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.XmlUtil;
import arc.function.functions.utils.XmlUtil.ElementAndPath;
import arc.utils.ListUtil;
import arc.xml.XmlDoc.Element;

import java.util.Collection;
import java.util.List;

public class XValuesFunction extends NamedFunction {

  public static final String NAME = "xvalues";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new XValuesFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns the values of the xpath from the element. If no element is supplied the current document element context is used. A third argument can be used to specify the sparator - if not specified, then adds a space. To put onto separate lines, the separator may be specified as \\n. Example: xvalues(path[,element[,separator]])";
    }
  };

  public XValuesFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);

    // xvalues(path)
    // xvalues(path,element)
    checkNumberOfArgs(1, 2);
  }

  /**
   * Builds the function from two argument functions that are already made, without the
   * argument-count check that the list constructor runs.
   */
  public XValuesFunction(Function path, Function element) {

    super(FACTORY, ListUtil.list(path, element));
  }

  public Object execute() throws Throwable {

    ElementAndPath elementAndPath = XmlUtil.elementAndPath(this);
    return execute(elementAndPath);
  }

  /**
   * A null pair yields null. Otherwise the collection from Element.values is returned as it is,
   * one entry per value, without joining the entries into one string.
   */
  public static Object execute(ElementAndPath elementAndPath) throws Throwable {

    if (elementAndPath == null) {
      return null;
    }

    Element e = elementAndPath.element();
    Collection<String> vals = e.values(elementAndPath.path());
    return vals;
  }
}
