/*
 * Finds the smallest non-null value across all arguments by Comparable ordering, descending into
 * nested collections; execute passes the argument values to the recursive min helper.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;

public class MinimumFunction extends NamedFunction
{
	public static final String NAME = "min";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new MinimumFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns the minimum value in a collection. Example: min(values)"; }
	};

	private List<Object> _o;
		
	public MinimumFunction(List<Function> args) throws Throwable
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
		return min(values);
	}

	/**
	 * Null values, including empty nested collections, are skipped.
	 */
	private Object min(Collection c)
	{
		Object mo = null;
		for(Object o:c)
		{
			// A nested collection collapses to its own minimum, so min(4,[2,null],[]) yields 2,
			// with the empty list contributing null.
			if (o instanceof Collection) o = min((Collection)o);
			if (o == null) continue;
			if (mo == null)
			{
				mo = o;
			} else if (mo instanceof Comparable)
			{
				// Only a strictly smaller o replaces mo, so the first of equal values is kept;
				// unlike types such as String and Integer make compareTo throw ClassCastException.
				if (((Comparable)mo).compareTo(o) > 0) mo = o;
			} else if ((o instanceof Comparable) && ((Comparable)o).compareTo(mo) < 0)
			{
				// Reached when the current minimum is not Comparable: a Comparable o ranked below
				// it takes over.
				mo = o;
			}
		}
		return mo;
	}
}
