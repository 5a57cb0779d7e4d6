/*
 * Converts text to title case one character at a time. The first character and any character right
 * after a delimiter in ACTIONABLE_DELIMITERS are upper-cased, and all others are lower-cased. A
 * collection argument yields a list with each element's string form converted.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TitleCaseFunction extends NamedFunction {
	/**
	 * Space, apostrophe, hyphen and slash start a new word, so "o'neil-smith" becomes
	 * "O'Neil-Smith".
	 */
	public static final String ACTIONABLE_DELIMITERS = " '-/";
	public static final String NAME = "titlecase";
	
	public static final FunctionFactory FACTORY = new FunctionFactory() {
		@Override
		public Function create(List<Function> args) throws Throwable {
			return new TitleCaseFunction(args);
		}
		@Override
		public String name() {
			return TitleCaseFunction.NAME;
		}
		@Override
		public String description() {
			return "Returns the supplied value converted to title case. Example: "+TitleCaseFunction.NAME+"(value)";
		}
	};

	
	public TitleCaseFunction(final List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,1);
	}
	
	public TitleCaseFunction(Function value) {
		super(FACTORY, ListUtil.list(value));
	}
	
	@Override
	public Object execute() throws Throwable {
		
		Object o = argument(0);
		if (o == null) return null;
		if (o instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> col = (Collection<Object>) o;
			List<String> rs =new ArrayList<String>(col.size());
			for (Object oo : col) {
				String v = titleCase(oo.toString());
				rs.add(v);
			} 
			return rs;						
		} else {
			return titleCase(o.toString());
		}
	}


	private String titleCase(String value) {
		StringBuilder sb = new StringBuilder();
		boolean capNext = true;
		
		for (char c : value.toCharArray()) {
			// Letters inside a word are forced to lower case, so "McDONALD" becomes "Mcdonald".
			c = capNext ? Character.toUpperCase(c) : Character.toLowerCase(c);
			sb.append(c);
			// The test uses the converted character; delimiters have no case, so this gives the
			// same answer as testing the input.
			capNext = ACTIONABLE_DELIMITERS.indexOf((int) c) >= 0;
		}
		return sb.toString();
	}	
}
