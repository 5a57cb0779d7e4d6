/*
 * Replaces every {n} placeholder for the current group number n with the group's value, unchanged.
 */
package arc.file.matching.metadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataDeconstructorDefaultProcesssor implements ValueProcessor {

	private static final String PATTERN = "\\{%s\\}";
	
	@Override
	public String process(String template, String source, int group, String value) throws Throwable {
		String argument;
		
		Pattern pattern = Pattern.compile(String.format(PATTERN, group), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(template);
		String output = template;

		while (matcher.find()) {
			argument = matcher.group(0);
			// String.replace swaps every copy of the placeholder at once, so later finds on the
			// original template only repeat a replacement already made.
			output = output.replace(argument, value);
		}
		
		return output;
	}
}
