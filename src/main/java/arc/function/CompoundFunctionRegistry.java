/*
 * Chains function registries and asks each in list order, returning the first non-null function.
 */
package arc.function;

import arc.utils.ListUtil;

import java.util.List;

public class CompoundFunctionRegistry implements FunctionRegistry {

	/**
	 * The list of FunctionRegistrys
	 */
	private List<FunctionRegistry> _rs;

	public CompoundFunctionRegistry(List<FunctionRegistry> rs) {
		_rs = rs;
	}

	public CompoundFunctionRegistry(FunctionRegistry... rs) {
		_rs = ListUtil.list(rs);
	}

	@Override
	public Function create(String name, List<Function> args) throws Throwable {

		if (_rs == null) {
			return null;
		}
		// A later registry is asked only when every earlier one returned null; an exception from
		// any one ends the search.
		for (FunctionRegistry r : _rs) {
			Function f = r.create(name, args);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

}
