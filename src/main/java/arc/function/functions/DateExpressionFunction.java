/*
 * Implements dateexpression. The first argument's text goes to DateTime.parseDate together with an
 * optional time zone from the second argument, and a parsed date is returned wrapped in a
 * FormattedDate. Null input, a ParseException or a null parse result all give null instead of an
 * error.
 */
package arc.function.functions;

import arc.dtype.FormattedDate;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.DateTime;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DateExpressionFunction extends NamedFunction {

    public static final String NAME = "dateexpression";
    public static final String DESCRIPTION = "Process a date expression, with an optional timezone, and return a date. e.g. dateexpression('now-1hour', 'AEST'), dateexpression('29-Apr-1961+55year'), etc.";

    public DateExpressionFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 2);
    }

    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        if( o == null ) return null;

        String dt = o.toString();
        // Stays null when only one argument is given, and DateTime.parseDate then receives null as
        // the zone.
        TimeZone tz = null;
        if( numberOfArgs() > 1 ) {
            String tzs = argument(1).toString();
            // TimeZone.getTimeZone falls back to GMT for IDs it does not recognise, so a misspelt
            // zone raises no error.
            tz = TimeZone.getTimeZone(tzs);
        }

        Date d = null;
        try {
            d = DateTime.parseDate(dt, tz);
        }
        catch(ParseException pe) {
            return null;
        }

        if( d == null ) return null;
        return new FormattedDate(d);
    }

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new DateExpressionFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return DESCRIPTION;
        }
    };
}
