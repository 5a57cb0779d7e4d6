/*
 * Works like a switch. The first argument is compared with each test in turn using
 * EqualsFunction.equals, and the result paired with the first matching test is returned. With an
 * even argument count the last argument is the default for no match; with an odd count no match
 * gives null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

public class EqualityChooseFunction extends NamedFunction {

	public static final String NAME = "equalitychoose";
	public static final String DESCRIPTION = "Tests a number of arguments for equality and returns the corresponding result. An optional default argument can be specified. Example: choose(value,test,result[,test,result .., default])";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new EqualityChooseFunction(args);
		}

		public String name() {
			return "equalitychoose";
		}

		public String description() {
			return "Tests a number of arguments for equality and returns the corresponding result. An optional default argument can be specified. Example: choose(value,test,result[,test,result .., default])";
		}
	};

	public EqualityChooseFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(3, Integer.MAX_VALUE);
	}

	public Object execute() throws Throwable {
		int nbArgs = numberOfArgs();
		// Counts the complete test/result pairs after the value. With 6 arguments n is 2, the loop
		// checks tests at 1 and 3, and argument 5 is the default.
		int n = (nbArgs - 1) / 2;
		Object tgt = argument(0);
		Object defaultValue = nbArgs % 2 == 1 ? null : argument(nbArgs - 1);
		for (int i = 1; i < n * 2; i += 2) {
			if (EqualsFunction.equals(tgt, argument(i))) {
				return argument(i + 1);
			}
		}
		return defaultValue;
	}

}
