/*
 * Applies a regular expression to a value and returns one capture group of the first match. A
 * Collection value is processed element by element into a list of the same size, with null for
 * elements that do not match. Any other value is converted with toString and yields a single
 * String or null. Null arguments, a non-numeric or negative group number, no match, or a group
 * index above the pattern's group count all give null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexGroupFunction extends NamedFunction {

    public static final String NAME = "regex-group";

    public static final FunctionFactory FACTORY = new FunctionFactory() {

        public Function create(List<Function> args) throws Throwable {
            return new RegexGroupFunction(args);
        }

        public String name() {
            return NAME;
        }

        public String description() {
            return "Returns the resulting group value for the supplied regular expression. Group 0 always references the entire match, even if no group syntax is supplied in the regular expression. If no match is found or the group does not exist 'null' is returned. Syntax: regex-group(value,regex,group-number). Example: regex-group('cat_dog_fish','(.+)_(.+)_(.+)',2) returns 'dog'";
        }
    };

    public RegexGroupFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(3, 3);
    }

    public RegexGroupFunction(Function a, Function b, Function c) {
        super(FACTORY, ListUtil.list(a, b, c));
    }

    public Object execute() throws Throwable {
        Object value = argument(0);
        if (value == null) {
            return null;
        }
        Object regex = argument(1);
        if (regex == null) {
            return null;
        }
        Object group = argument(2);
        if (group == null) {
            return null;
        }
        if (!(group instanceof Number)) {
            return null;
        }
        // After the instanceof check groupNumber cannot be null, so groupId always comes from
        // intValue; fractions are truncated, so 2.9 selects group 2.
        int groupId = -1;
        Number groupNumber = (Number) group;
        if (groupNumber != null) {
            groupId = groupNumber.intValue();
        }
        if (groupId < 0) {
            return null;
        }
        // The pattern is compiled on every call, and an invalid expression throws
        // PatternSyntaxException out of execute.
        Pattern pattern = Pattern.compile(regex.toString());
        if (value instanceof Collection) { // multiple values
            Collection collection = (Collection) value;
            List<String> results = new ArrayList<>(collection.size());
            for (Object obj : collection) {
                String result = null;
                Matcher matcher = pattern.matcher(obj.toString());
                // find looks for the first match anywhere in the text rather than requiring the
                // whole string to match, so '(\\d+)' on 'ab12cd34' gives '12' for group 1.
                if (matcher.find()) {
                    // Keeps matcher.group from throwing for an index beyond the pattern's groups,
                    // and group 0 always passes. A group that exists but did not take part in the
                    // match still gives null.
                    if (matcher.groupCount() >= groupId) {
                        result = matcher.group(groupId);
                    }
                }
                results.add(result);
            }
            return results;
        } else {
            String result = null;
            Matcher matcher = pattern.matcher(value.toString());
            if (matcher.find()) {
                if (matcher.groupCount() >= groupId) {
                    result = matcher.group(groupId);
                }
            }
            return result;
        }

    }

}
