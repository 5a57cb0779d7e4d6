/*
 * Replaces every {n:upper} placeholder for group n, matched in any letter case, with the group
 * value in upper case under the default locale. For example, abc in group 1 turns {1:upper} into
 * ABC.
 */
package arc.file.matching.metadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataDeconstructorUpperProcesssor implements ValueProcessor {
	private static final String PATTERN ="\\{%s:upper\\}";

	@Override
	public String process(String template, String source, int group, String value) throws Throwable {

		String argument;

		Pattern pattern = Pattern.compile(String.format(PATTERN, group), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(template);
		String output = template;

		while (matcher.find()) {
			argument = matcher.group(0);
			output = output.replace(argument, value.toUpperCase());
		}

		return output;
	}
}
