/*
 * Returns the simple class name of a variable's value in the current VariableScope. It returns
 * null when there is no scope, no such variable, or a null value.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.VariableScope;
import arc.utils.ListUtil;

import java.util.List;

public class VariableTypeFunction extends NamedFunction {
	public static final String NAME = "variable.type";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new VariableTypeFunction(args);
		}
		@Override
		public String name() {
			return VariableTypeFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the type of a declared variable or null if undefined.. Example: "+VariableTypeFunction.NAME+"('cat')";
		}
	};


	public VariableTypeFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	public VariableTypeFunction(Function name) {
		super(FACTORY, ListUtil.list(name));
	}

	@Override
	public Object execute() throws Throwable {
		VariableScope vs = VariableScope.scope();
		if (vs == null) return null;
		// Unlike variable.get, this uses the single-argument form of lookup.
		Object o = vs.lookup(argument(0).toString());
		if (o == null) return null;
		// getSimpleName drops the package, so an Integer value yields "Integer" and an ArrayList
		// yields "ArrayList".
		return o.getClass().getSimpleName();
	}

}
