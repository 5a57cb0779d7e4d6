/*
 * Trims a value's string form and shrinks internal runs of whitespace; given a collection, it
 * applies this to each element and returns a list of results.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NormalizeSpaceFunction extends NamedFunction
{
	public static final String NAME = "normalize-space";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NormalizeSpaceFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Removes leading and trailing spaces from the specified string, and replaces all internal sequences of white space with one and returns the result. Example: normalize-space(value)"; }
	};

	public NormalizeSpaceFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	@Override
	public Object execute() throws Throwable
	{
		Object value = argument(0);
		// A null argument returns null, but a collection's elements go straight to normalize,
		// which calls toString, so they must be non-null.
		if (value == null) return null;
		if (value instanceof Collection)
		{
			Collection c = (Collection)value;
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo:c)
			{
				rs.add(normalize(oo));
			}
			return rs;
		}
		return normalize(value);
	}

	private static String normalize(Object value)
	{
		// Only runs of two or more whitespace characters become one space, so "  a   b " becomes "
		// a b " and then "a b" after trim; a single tab between words is left unchanged.
		return value.toString().replaceAll("\\s{2,}", " ").trim();
	}
}
