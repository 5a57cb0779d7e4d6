/*
 * Lowercases the string form of its argument. A collection gives a new list of lowercased strings,
 * one per element in iteration order. Null gives null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LowerCaseFunction extends NamedFunction {
	public static final String NAME = "lowercase";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new LowerCaseFunction(args);
		}
		@Override
		public String name() {
			return LowerCaseFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the supplied value converted to lowercase. Example: "+LowerCaseFunction.NAME+"(value)";
		}
	};

	
	public LowerCaseFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object execute() throws Throwable {

		Object o = argument(0);
		if (o == null) return null;
		if (o instanceof Collection) {
			Collection c = (Collection) o;
			List<String> rs =new ArrayList<String>(c.size());
			for (Object oo : c) {
				// Each element is turned to text before lowercasing, so a number element becomes
				// its digits as a String.
				rs.add(oo.toString().toLowerCase());
			} 
			return rs;						
		} else {
			// A value that is not a collection, such as a number or a date, goes through toString
			// first, so the result is always a String.
			return o.toString().toLowerCase();
		}
	}
}
