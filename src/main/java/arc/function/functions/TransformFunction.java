/*
 * Maps a function over a collection. The second argument is kept as a Function and executed once
 * per element, with the element published through a pushed MemberFunction context. A
 * non-collection source is treated as a one-element collection. The result is null for no outputs,
 * the single output itself for one, or the list of outputs otherwise.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TransformFunction extends NamedFunction {
	public static final String NAME = "transform";
	public static final String DESCRIPTION = "Transforms a collection based on a function resulting in a new collection. "+NAME+"(collection, function).";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new TransformFunction(args);
		}
		@Override
		public String name() {
			return TransformFunction.NAME;
		}
		@Override
		public String description() {
			return TransformFunction.DESCRIPTION;
		}
	};


	public TransformFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object execute() throws Throwable {
		Object source = argument(0);
		// function(1) returns the argument as a Function, which the loop below executes once per
		// element.
		Function function = function(1);

		Collection<Object> collection;
		if (source instanceof Collection) {
			collection = (Collection<Object>) source;
		} else {
			collection = new ArrayList<Object>(1);
			collection.add(source);
		}
		Iterator<Object> it1 = collection.iterator();
		Collection<Object> output = new ArrayList<Object>(collection.size());

		MemberFunction.MemberContext mc = MemberFunction.pushContext();
		try {
			while (it1.hasNext()) {
				Object value = it1.next();
				// The context value must be set before each execute so the function sees the
				// current element.
				mc.set(value);
				output.add(function.execute());
			}
		} finally {
			// Popping in finally keeps the context push and pop paired even when the function
			// throws.
			MemberFunction.popContext();
		}
		if (CollectionUtil.isEmpty(output)) {
			return null;
		} else if (output.size() == 1) {
			// A single result is unwrapped, so transforming [x] or a bare x gives a scalar, not a
			// list.
			return output.iterator().next();
		}
		return output;
	}
}
