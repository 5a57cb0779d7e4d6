/*
 * Returns true when a VariableScope is active and false otherwise. variable.set relies on the same
 * check and does nothing when no scope is active.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.VariableScope;
import arc.utils.ListUtil;

import java.util.List;

public class VariablesAvailableFunction extends NamedFunction {
	public static final String NAME = "variables.available";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new VariablesAvailableFunction(args);
		}
		@Override
		public String name() {
			return VariablesAvailableFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns a boolean declaring if variables may be used within the function scope. Example: "+VariablesAvailableFunction.NAME+"()";
		}
	};


	public VariablesAvailableFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		// No arguments are accepted, as the function reads none.
		checkNumberOfArgs(0,0);
	}

	public VariablesAvailableFunction(Function name) {
		super(FACTORY, ListUtil.list(name));
	}

	@Override
	public Object execute() throws Throwable {
		VariableScope vs = VariableScope.scope();
		// The result depends only on VariableScope.scope() being non-null; the scope's contents
		// are not inspected.
		if (vs == null) return false;
		return true;
	}

}
