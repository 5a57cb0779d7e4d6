/*
 * Returns the part of a value before the first occurrence of a separator, for a single value or
 * for each element of a collection. Values without the separator come back unchanged, in their
 * original type.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubStringBeforeFunction extends NamedFunction {
	public static final String NAME = "substring-before";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new SubStringBeforeFunction(args);
		}
		@Override
		public String name() {
			return SubStringBeforeFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns a substring of the supplied value prior to the seperator. Example: "+SubStringBeforeFunction.NAME+"(value,seperator)";
		}
	};


	public SubStringBeforeFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public SubStringBeforeFunction(Function first, Function second) {
		super(FACTORY, ListUtil.list(first,second));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object execute() throws Throwable {
		Object s = argument(0);
		if (s == null) return null;
		String seperator = argument(1).toString();

		if (s instanceof Collection) {
			Collection c = (Collection)s;
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo : c) {
				// Only the first match counts, so "a.b.c" with "." gives "a". A value that starts
				// with the separator gives the empty string.
				int pos = oo.toString().indexOf(seperator);
				if (pos == -1) {
					rs.add(oo);
				} else {
					rs.add(oo.toString().substring(0,pos));
				}
			}
			return rs;
		}

		int pos = s.toString().indexOf(seperator);
		if (pos == -1) return s;
		// substring(0,pos) stops just before the separator, so the separator itself is excluded.
		return s.toString().substring(0,pos);
	}
}
