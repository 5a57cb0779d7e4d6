/*
 * Keeps the items of a collection for which a predicate evaluates true, or returns the items at
 * the same positions in a second collection instead. A scalar argument is wrapped as a one-element
 * list. Before each predicate run, the current item is placed in a MemberFunction context that
 * member() reads; the context is pushed before the loop and popped in finally. An empty result
 * gives null, and a single match gives the bare item rather than a list.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FilterFunction extends NamedFunction {

	public static final String NAME = "filter";
	public static final String DESCRIPTION = "A fitler a collection based on a predicate. Example 1: filter(collection, predicate) returns members of collection for which predicate is true. Example 2: filter(collection1, predicate, collection2) returns the corresponding members of collection2 (the shorter of the two collections determines the maximum output length). The member() function can be used by the predicate to retrieve the current item.";

	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new FilterFunction(args);
		}

		public String name() {
			return NAME;
		}

		public String description() {
			return DESCRIPTION;
		}
	};


	public FilterFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 3);
	}

	public Object execute() throws Throwable {
		Object v1 = argument(0);
		Collection<Object> c1 = null;
		if (v1 instanceof Collection) {
			c1 = (Collection) v1;
		} else {
			c1 = new ArrayList(1);
			c1.add(v1);
		}
		Iterator<Object> it1 = c1.iterator();
		int l = c1.size();
		// Held as a function rather than a value, so the predicate can be run again for each item.
		Function f = function(1);
		Iterator<Object> it2 = null;
		if (numberOfArgs() > 2) {
			Object v2 = argument(2);
			Collection<Object> c2 = null;
			if (v2 instanceof Collection) {
				c2 = (Collection) v2;
			} else {
				c2 = new ArrayList(1);
				c2.add(v2);
			}
			// Only the shorter length is walked: with 5 inputs and 3 outputs, just the first 3
			// inputs are tested.
			l = l < c2.size() ? l : c2.size();
			it2 = c2.iterator();
		}
		int cnt = 0;
		Collection<Object> outCollection = new ArrayList();
		MemberFunction.MemberContext mc = MemberFunction.pushContext();
		try {
			while (cnt++ < l) {
				Object in = it1.next();
				Object out = null;
				if (it2 != null) {
					// Advances even when the item is rejected, keeping both collections aligned by
					// position.
					out = it2.next();
				}
				mc.set(in);
				if (CastFunction.castToBoolean(f.execute())) {
					if (it2 == null) {
						outCollection.add(in);
					} else {
						outCollection.add(out);
					}
				}
			}
		} finally {
			MemberFunction.popContext();
		}
		if (outCollection.size() == 0) {
			return null;
		}
		if (outCollection.size() == 1) {
			return outCollection.iterator().next();
		}
		return outCollection;
	}

}
