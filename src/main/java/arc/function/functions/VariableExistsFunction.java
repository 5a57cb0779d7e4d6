/*
 * Reports whether a name is defined in the current VariableScope, answering false when no scope is
 * active.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.VariableScope;
import arc.utils.ListUtil;

import java.util.List;

public class VariableExistsFunction extends NamedFunction {
	public static final String NAME = "variable.exists";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new VariableExistsFunction(args);
		}
		@Override
		public String name() {
			return VariableExistsFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns a boolean value declaring if the named variable has been declared. Example: "+VariableExistsFunction.NAME+"('cat')";
		}
	};


	public VariableExistsFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}

	public VariableExistsFunction(Function name) {
		super(FACTORY, ListUtil.list(name));
	}

	@Override
	public Object execute() throws Throwable {
		VariableScope vs = VariableScope.scope();
		// With no active scope there is nothing to check, so the answer is false rather than an
		// error.
		if (vs == null) return false;
		// The name is the first argument's string form, so variable.exists(1) checks the name "1".
		return vs.exists(argument(0).toString());
	}

}
