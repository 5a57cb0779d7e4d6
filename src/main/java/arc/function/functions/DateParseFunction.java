/*
 * Parses a value into a Date. With only a value it passes the work to DateType.parseDate. With
 * more arguments it treats each one as a SimpleDateFormat pattern and tries them in order until
 * one parses, throwing if none does. A Date passes through unchanged, and null gives null.
 */
package arc.function.functions;

import arc.dtype.DateType;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateParseFunction extends NamedFunction {

	public static final String NAME = "dateparse";
	public static final String DEFAULT_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DateParseFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a Date object parsed from the value using the supplied date format. If no format is supplied the default date format is used ('"+DEFAULT_FORMAT+"'). Example: dateparse(value[,format ..])";
		}
	};
	
	public DateParseFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		// Any number of format arguments may follow the value.
		checkNumberOfArgs(1, Integer.MAX_VALUE);
	}

	public DateParseFunction(Function value, Function format) {
		super(FACTORY, ListUtil.list(value,format));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null) { return null; }
		else if (o instanceof Date) { return o; }
		
		if (numberOfArgs() == 1) {
			return DateType.parseDate(o.toString());
		} else {
		    List<String> formats = new ArrayList<String>();
			for (int i = 1; i < numberOfArgs(); i++) {
				// Repeated patterns are dropped while first-seen order is kept, so each pattern is
				// tried once.
				if (!formats.contains(argument(i).toString())) {
					formats.add(argument(i).toString());
				}
			}
			if (formats.isEmpty()) {
			    formats.add(DEFAULT_FORMAT);
			}
			
			SimpleDateFormat sdf = null;
			Date d;
			for (String fmt : formats) {
			    sdf = new SimpleDateFormat(fmt);
			    // Lenient parsing lets out-of-range fields roll over, so 32 January becomes 1
			    // February.
			    sdf.setLenient(true);
			    try {
			        // A failed parse is swallowed and the next pattern is tried. parse can succeed
			        // on a leading match and ignore the text after it, so a shorter pattern listed
			        // earlier can win over a longer one.
			        d = sdf.parse(o.toString());
			        if (d == null) { continue; }
			        else { return d; }
			    } catch (Throwable t) {
			        // Ignore
			    }
			}
			
			throw new Exception("Unable to parse date '"+o.toString()+"'");

		}		
	}
	
}
