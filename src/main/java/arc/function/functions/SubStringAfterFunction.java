/*
 * Returns the part of a value after the first occurrence of a separator, either for a single value
 * or for each element of a collection. When the separator is absent, the input is returned
 * unchanged and keeps its original type rather than being converted to a string.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubStringAfterFunction extends NamedFunction {
	public static final String NAME = "substring-after";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new SubStringAfterFunction(args);
		}
		@Override
		public String name() {
			return SubStringAfterFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns a substring of the supplied value following the seperator. Example: "+SubStringAfterFunction.NAME+"(value,seperator)";
		}
	};


	public SubStringAfterFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public SubStringAfterFunction(Function first, Function second) {
		super(FACTORY, ListUtil.list(first,second));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object execute() throws Throwable {
		Object s = argument(0);
		if (s == null) return null;
		// The separator is always the second argument's string form, so a numeric separator 1
		// matches the text "1".
		String seperator = argument(1).toString();

		if (s instanceof Collection) {
			Collection c = (Collection)s;
			List<Object> rs = new ArrayList<Object>(c.size());
			for (Object oo : c) {
				// indexOf finds only the first match, so "a.b.c" with "." gives "b.c". An empty
				// separator matches at 0 and yields the whole string.
				int pos = oo.toString().indexOf(seperator);
				if (pos == -1) {
					rs.add(oo);
				} else {
					rs.add(oo.toString().substring(pos+seperator.length()));
				}
			}
			// The result is a new list in the collection's iteration order, with one entry per
			// element.
			return rs;
		}

		int pos = s.toString().indexOf(seperator);
		if (pos == -1) return s;
		return s.toString().substring(pos+seperator.length());
	}
}
