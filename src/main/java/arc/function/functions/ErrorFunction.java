/*
 * Aborts evaluation by throwing a FunctionErrorException whose message is the string form of its
 * single argument.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionErrorException;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class ErrorFunction extends NamedFunction {

	public static final String NAME = "error";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new ErrorFunction(args);
		}

		public String name() {
			return "error";
		}

		public String description() {
			return "Causes an exception to be thrown with the supplied message. Example: error(message)";
		}
	};

	public ErrorFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public ErrorFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	public Object execute() throws Throwable {
		// Never returns a value. The message comes from the argument's toString, so the argument
		// must be non-null for this exception type to be the one raised.
		throw new FunctionErrorException(argument(0).toString());
	}

}
