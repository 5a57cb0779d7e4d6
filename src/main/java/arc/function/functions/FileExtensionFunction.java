/*
 * Returns the extension of a file name, taken by FileUtil.extension from the string form of its
 * single argument; a null argument gives false.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.FileUtil;

import java.util.List;

public class FileExtensionFunction extends NamedFunction {

	public static final String NAME = "extension";
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		public Function create(List<Function> args) throws Throwable {
			return new FileExtensionFunction(args);
		}

		public String name() {
			return "extension";
		}

		public String description() {
			return "Returns the file extension for a given (file) name. Example: extension(value)";
		}
	};

	public FileExtensionFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public Object execute() throws Throwable {
		Object source = argument(0);
		if (source == null) {
			return false;
		}
		// Converting with toString lets any non-null value be passed, as long as its text form is
		// the name to inspect.
		String s = source.toString();
		return FileUtil.extension(s);
	}

}
