/*
 * Base for two-operand comparisons that, during binding, may replace themselves with a specialised
 * function supplied by their operands. The ordinary bound function is kept when it or either
 * operand is not a named function, or when the subclass bind returns null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public abstract class EqualityFunction extends NamedFunction {

	public EqualityFunction(FunctionFactory ff, List<Function> args) {
		super(ff, args);
	}

	protected final Function bind() throws Throwable {
		Function bf = super.bind();
		if (bf instanceof NamedFunction) {
			NamedFunction bnf = (NamedFunction) bf;
			NamedFunction fa = bnf.namedFunction(0);
			NamedFunction fb = bnf.namedFunction(1);
			if (fa == null || fb == null) {
				return bf;
			}
			Function f = bind(fa, fb);
			if (f == null) {
				return bf;
			}
			return f;
		}
		return bf;
	}

	protected abstract Function bind(NamedFunction fa, NamedFunction fb) throws Throwable;

}
