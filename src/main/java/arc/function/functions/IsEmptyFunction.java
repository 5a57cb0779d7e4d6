/*
 * Tests for an empty value: null, a collection with no elements, or a value whose string form has
 * no characters.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class IsEmptyFunction extends NamedFunction
{
	public static final String NAME = "isempty";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new IsEmptyFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns true if the value is null, an empty string or an empty collection. Example: isempty(value)"; }
	};

	public IsEmptyFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	@Override
	public Object execute() throws Throwable
	{
		Object o = argument(0);
		if (o == null) return true;
		// A collection is judged by its size, so a list holding one null is not empty. Other
		// values go through toString, so the number 0 gives "0", of length 1, and is not empty.
		if (o instanceof Collection) return ((Collection) o).isEmpty();
		return o.toString().length() == 0;
	}
}
