/*
 * Upper-cases the string form of one value, or of each element of a collection, and returns null
 * for a null argument.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpperCaseFunction extends NamedFunction {
	public static final String NAME = "uppercase";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new UpperCaseFunction(args);
		}
		@Override
		public String name() {
			return UpperCaseFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the supplied value converted to uppercase. Example: "+UpperCaseFunction.NAME+"(value)";
		}
	};

	
	public UpperCaseFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}
	
	public UpperCaseFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object execute() throws Throwable {

		Object o = argument(0);
		if (o == null) return null;
		if (o instanceof Collection) {
			Collection c = (Collection) o;
			// The result list holds Strings even when the elements were numbers or other objects,
			// so [1,"ab"] gives ["1","AB"].
			List<String> rs =new ArrayList<String>(c.size());
			for (Object oo : c) {
				// String.toUpperCase without a locale uses the JVM default locale, so results for
				// some letters can differ between environments.
				rs.add(oo.toString().toUpperCase());
			} 
			return rs;						
		} else {
			return o.toString().toUpperCase();
		}
	}
}
