/*
 * Defines a named variable in the current VariableScope and returns the assigned value. When no
 * scope is active, it does nothing and returns null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.VariableScope;
import arc.utils.ListUtil;

import java.util.List;

public class VariableSetFunction extends NamedFunction {
	public static final String NAME = "variable.set";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new VariableSetFunction(args);
		}
		@Override
		public String name() {
			return VariableSetFunction.NAME;
		}
		@Override
		public String description() {
			return "Sets the value of a named variable and returns the value. This function will only work if "+VariablesAvailableFunction.NAME+"() function returns 'true'. Example: "+VariableSetFunction.NAME+"('numCats', 23)";
		}
	};


	public VariableSetFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2,2);
	}

	public VariableSetFunction(Function name, Function value) {
		super(FACTORY, ListUtil.list(name, value));
	}

	@Override
	public Object execute() throws Throwable {
		VariableScope vs = VariableScope.scope();
		// With no scope the value is discarded; this is the same condition under which
		// variables.available() returns false.
		if (vs == null) return null;
		vs.define(argument(0).toString(), argument(1));
		// Returning the value lets the call sit inside a larger expression:
		// variable.set('numCats',23) yields 23.
		return argument(1);
	}

}
