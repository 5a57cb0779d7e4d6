/*
 * Replaces each {n:date(format)} placeholder for group n with the group value, parsed using that
 * SimpleDateFormat pattern and rewritten in the fixed dd-MMM-yyyy HH:mm:ss form. A value the
 * format cannot parse leaves that placeholder in the template.
 */
package arc.file.matching.metadata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataDeconstructorDateProcesssor implements ValueProcessor{

	/**
	 * The format may hold only spaces, letters, underscores, dots, hyphens, slashes and
	 * backslashes; a format with other characters, such as a colon, is not matched and stays as
	 * is.
	 */
	private static final String PATTERN = "\\{%s:date\\(([ a-zA-Z_\\.\\-/\\\\]+)\\)\\}";
	private static final String MF_DATE_TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	@Override
	public String process(String template, String source, int group, String value) throws Throwable {

		String argument;

		Pattern pattern = Pattern.compile(String.format(PATTERN, group), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(template);
		String output = template;

		String format;
		String dateString;
		while (matcher.find()) {
			argument = matcher.group(0);
			// The format runs from after the first ( to before the closing )}, which is the last
			// two characters of the match.
			format = argument.substring(argument.indexOf('(') + 1, argument.length() - 2);
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				Date d = dateFormat.parse(value);
				dateString = new SimpleDateFormat(MF_DATE_TIME_FORMAT).format(d);
				output = output.replace(argument, dateString);
			} catch (Throwable t) {
				// if date format does not match then leave the string unchanged
			}
		}

		return output;
	}
}
