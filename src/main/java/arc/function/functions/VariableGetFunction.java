/*
 * Reads a variable from the current VariableScope by name, falling back to an optional default
 * given as the second argument. Without an active scope it returns null, even if a default is
 * given.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.VariableScope;
import arc.utils.ListUtil;

import java.util.List;

public class VariableGetFunction extends NamedFunction {
	public static final String NAME = "variable.get";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new VariableGetFunction(args);
		}
		@Override
		public String name() {
			return VariableGetFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the value of a declared variable or the default. "+VariableGetFunction.NAME+"('name', <default>). Example: "+VariableGetFunction.NAME+"('numCats', 0)";
		}
	};


	public VariableGetFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		// The default is optional, hence one or two arguments.
		checkNumberOfArgs(1,2);
	}

	public VariableGetFunction(Function name) {
		super(FACTORY, ListUtil.list(name));
	}

	@Override
	public Object execute() throws Throwable {
		VariableScope vs = VariableScope.scope();
		if (vs == null) return null;
		Object def = null;
		if (arguments().size() == 2) {
			def = argument(1);
		}
		Object o = vs.lookup(argument(0).toString(), false);
		// A variable holding null and a missing variable both give the default:
		// variable.get('numCats',0) returns 0 in either case.
		if (o == null) return def;
		return o;
	}
}
