/*
 * Static helpers that bind or visit a function, delegating to NamedFunction for named ones and
 * treating any other function as a single leaf.
 */
package arc.function;

public class FunctionBinder {

	public static Function bind(Function f) throws Throwable {

		if (f instanceof NamedFunction) {
			NamedFunction nf = (NamedFunction) f;
			f = nf.bind();
		}
		return f;
	}

	public static void visit(Function f, FunctionVisitor v) throws Throwable {

		if (f instanceof NamedFunction) {
			NamedFunction nf = (NamedFunction) f;
			nf.visit(v);
		} else {
			v.visit(f);
		}
	}
}
