/*
 * Finds the largest non-null value across all arguments by Comparable ordering, descending into
 * nested collections; execute hands the argument values to the recursive max helper.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class MaximumFunction extends NamedFunction
{
	public static final String NAME = "max";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new MaximumFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the maximum value in a collection. Example: max(values)"; }
	};

	public MaximumFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// At least one argument is needed; there is no upper bound.
		checkNumberOfArgs(1,Integer.MAX_VALUE);
	}

	@Override
	public Object execute() throws Throwable
	{
		List<Object> values = arguments();
		if (values == null) return null;
		return max(values);
	}

	/**
	 * Nulls are skipped.
	 */
	private Object max(Collection c)
	{
		Object mo = null;
		for(Object o:c)
		{
			// A nested collection is replaced by its own maximum, or by null if it is empty or all
			// null, so max(3,[7,null],5) yields 7.
			if (o instanceof Collection) o = max((Collection)o);
			if (o == null) continue;
			if (mo == null)
			{
				mo = o;
			} else if (mo instanceof Comparable)
			{
				// Only a strictly greater o replaces mo, so the first of equal values is kept;
				// comparing unlike types such as a String against an Integer throws
				// ClassCastException.
				if (((Comparable)mo).compareTo(o) < 0) mo = o;
			} else if ((o instanceof Comparable) && ((Comparable)o).compareTo(mo) > 0)
			{
				// Reached when the current maximum is not Comparable: a Comparable o that ranks
				// above it takes over.
				mo = o;
			}
		}
		return mo;
	}
}
