/*
 * Collects the distinct values found across all its arguments into one sorted set, flattening
 * nested collections at any depth. Each argument is cast to a collection and passed to the
 * recursive addObjectCollectionsToSet.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DistinctFunction extends NamedFunction {

	public static final String NAME = "distinct";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new DistinctFunction(args);
		}

		public String name() {
			return "distinct";
		}

		public String description() {
			return "Returns teh distinct subset of the list provided. Example: distinct(values)";
		}
	};

	public DistinctFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, Integer.MAX_VALUE);
	}

	public Object execute() throws Throwable {
		List<Object> values = arguments();
		if(values == null) {
			return null;
		}
		// A TreeSet both drops duplicates and orders the result by natural ordering, so the leaf
		// values must be mutually comparable.
		Set<Object> s = new TreeSet();
		for(Object value : values) {
			addObjectCollectionsToSet(s,(Collection)value);
		}
		return s;
	}

	/**
	 * Recurses into any element that is itself a collection, so [[1,2],[2,[3]]] adds only 1, 2 and
	 * 3.
	 */
	public static void addObjectCollectionsToSet(Set<Object> set,Collection<Object> values) {
		for(Object o : values) {
			if(o instanceof Collection) {
				addObjectCollectionsToSet(set,(Collection)o);
			} else {
				set.add(o);
			}
		}
	}

}
