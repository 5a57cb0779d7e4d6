/*
 * Negates EqualsFunction.equals on the two argument values, and supplies the parent's bind hook
 * with a specialised not-equals function taken from either operand.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class NotEqualsFunction extends EqualityFunction
{
	public static final String NAME = "notequals";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new NotEqualsFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns true of the two values are notequal. Example: notequals(object1,object2)"; }
	};

	public NotEqualsFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		checkNumberOfArgs(2,2);
	}

	public NotEqualsFunction(Function a, Function b)
	{
		super(FACTORY, ListUtil.list(a,b));
	}
	
	@Override
	public Object execute() throws Throwable
	{
		// Both arguments are evaluated before comparison, and the result is the inverse of what
		// EqualsFunction.equals reports for the same pair.
		return !EqualsFunction.equals(argument(0), argument(1));
	}

	@Override
	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable
	{
		// fa is asked first, so its specialisation wins when both operands supply one; null from
		// both means no specialised replacement.
		Function f = fa.notEqualsFunction(fb);
		if (f != null) return f;
		f = fb.notEqualsFunction(fa);
		if (f != null) return f;
		return null;
	}
}
