/*
 * Formats a date-like value as text using SimpleDateFormat, with an optional pattern and time zone
 * ID taken from the second and third arguments. execute works out the pattern and zone once. It
 * then passes either the single value or each element of a collection to formatDate. formatDate
 * turns a Date, an epoch-millisecond number or a parseable string into a Date and formats it. A
 * null value gives null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.DateTime;
import arc.utils.ListUtil;
import arc.utils.Transform;
import arc.utils.Transformer;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateFormatFunction extends NamedFunction {

	public static final String NAME = "dateformat";
	/**
	 * Used when the format argument is missing or evaluates to null.
	 */
	public static final String DEFAULT_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new DateFormatFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a string representation of the supplied date object formatted using the supplied date format (Java simple date format). If no format is supplied the default date format is used ('"+DEFAULT_FORMAT+"'). Example: dateformat(value[,format,[timezone]])";
		}
	};
	
	public DateFormatFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1,3);
	}

	/**
	 * This constructor for use from code skips the argument count check.
	 */
	public DateFormatFunction(Function value, Function format) {
		super(FACTORY, ListUtil.list(value,format));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null) { return null; }
		
		String format;
		String tz;
		// A null time zone leaves the formatter on the JVM default zone.
		if (numberOfArgs() > 1) {
			Object fo = argument(1);
			if (fo != null) {
				format = fo.toString();
			} else {
				format = DEFAULT_FORMAT;
			}
			if (numberOfArgs() > 2) {
				Object tzo = argument(2);
				if (tzo != null) {
					tz = tzo.toString();
				} else {
					tz = null;
				}
			} else {
				tz = null;
			}
		} else {
			format = DEFAULT_FORMAT;
			tz = null;
		}
		
		if (o instanceof Collection) {
			// Each element is converted and formatted on its own, so a collection mixing Dates,
			// numbers and strings is handled element by element.
			return Transform.transform((Collection)o, new Transformer<Object,Object>() {
				@Override
				public Object transform(Object input) throws Throwable {
					return formatDate(input, format, tz);
				}
			});
		} else {
			return formatDate(o,format,tz);	
		}
	}
	
	private Object formatDate(Object o, String format, String tz) {
		Date d;
		if (o instanceof Date) {
			d = (Date) o;
		} else if (o instanceof Number) {
			d = new Date(((Number)o).longValue());
		} else {
			try {
				// A string that DateTime.parse rejects gives null instead of an error.
				d = DateTime.parse(o.toString());
			} catch (Throwable t) { return null; }
		}

		if (d != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise.
			if (tz!=null) { sdf.setTimeZone(TimeZone.getTimeZone(tz)); }
			return sdf.format(d);
		} else {
			return null;
		}
	}
	
}
