/*
 * Tests a value's string form against a regular expression given as the second argument's string
 * form, returning a Boolean. FACTORY builds instances from parsed argument lists under the name
 * "matches".
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class MatchesFunction extends NamedFunction
{
	public static final String NAME = "matches";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new MatchesFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns true if the value matches the regular expression, false if not. Example: matches(value,regex)"; }
	};

	public MatchesFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// The list constructor rejects anything other than exactly two arguments; the two-function
		// constructor below skips this check.
		checkNumberOfArgs(2,2);
	}

	public MatchesFunction(Function a, Function b)
	{
		super(FACTORY, ListUtil.list(a,b));
	}

	@Override
	public Object execute() throws Throwable
	{
		Object s = argument(0);
		if (s == null) return false;
		Object re = argument(1);
		if (re == null) return false;
		// String.matches must match the whole string, so matches("abc","b") is false while
		// matches("abc",".*b.*") is true; a malformed pattern throws PatternSyntaxException.
		return s.toString().matches(re.toString());
	}
}
