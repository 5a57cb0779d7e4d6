/*
 * Extracts a character range from a value's string form, or from each element of a collection,
 * using a start index and an optional end index. The private substring helper holds the bounds
 * rules, returning null instead of the empty string when start is at or past the end of the text.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubStringFunction extends NamedFunction {
	public static final String NAME = "substring";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new SubStringFunction(args);
		}
		@Override
		public String name() {
			return SubStringFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns a substring of the supplied value. Example: "+SubStringFunction.NAME+"(value,start,end)";
		}
	};

	
	public SubStringFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 3);
	}

	public SubStringFunction(Function first, Function second, Function third) {
		super(FACTORY, ListUtil.list(first,second,third));
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object execute() throws Throwable {
		Object s = argument(0);
		if (s == null) return null;
		// Both indexes must be Number instances and are narrowed with intValue, so 2.7 becomes 2.
		Number start = (Number)argument(1);
		Number end;
		if (numberOfArgs() > 2) {
			end = (Number)argument(2);
		} else {
			// Integer.MAX_VALUE marks "to the end", and an explicit end of that value is treated
			// the same way.
			end = Integer.MAX_VALUE;
		}

		if (s instanceof Collection) {
			Collection c = (Collection)s;
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo : c) {
				rs.add(substring(oo,start.intValue(),end.intValue()));
			}
			return rs;
		}
		
		return substring(s,start.intValue(),end.intValue());
	}
	
	private static String substring(Object value, int start, int end) {
		if (value == null) return null;
		String s = value.toString();
		// This check runs first, so ("hello",5) returns null rather than the empty string.
		if (s.length() <= start) return null;
		if (end == Integer.MAX_VALUE) {
			return s.substring(start);
		}
		// An end past the text is clamped: ("hello",1,10) becomes substring(1,5), giving "ello".
		if (end > s.length()) {
			end = s.length();
		}
		// A start or end of exactly -1 yields null instead of reaching String.substring.
		if (start == -1 || end == -1) {
			return null;
		}
		return s.substring(start,end);
	}
}
