package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.DateUtil;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class YearFunction extends NamedFunction {

  public static final String NAME = "year";

  public static final FunctionFactory FACTORY = new FunctionFactory() {

    public Function create(List<Function> arguments) throws Throwable {

      return new YearFunction(arguments);
    }

    public String name() {

      return NAME;
    }

    public String description() {

      return "Returns a string representation of the year for the supplied date object. Example: year(date)";
    }
  };

  public YearFunction(List<Function> arguments) throws Throwable {

    super(FACTORY, arguments);
    // year(date)
    checkNumberOfArgs(1, 1);
  }

  /**
   * Builds the function from a date function that is already made, without the one-argument check
   * that the list constructor runs.
   */
  public YearFunction(Function date) {

    super(FACTORY, ListUtil.list(date));
  }

  public Object execute() throws Throwable {

    Object value = argument(0);

    // A null argument is not checked here, so DateUtil.calendarField decides its result. Each
    // collection element adds one entry in iteration order, so three dates give a three-entry
    // list.
    if (value instanceof Collection) {
      Collection values = (Collection) value;
      List<Object> results = new ArrayList<Object>(values.size());
      for (Object v : values) {
        Object r = DateUtil.calendarField(v, Calendar.YEAR);
        results.add(r);
      }
      return results;
    } else {
      return DateUtil.calendarField(value, Calendar.YEAR);
    }
  }
}
