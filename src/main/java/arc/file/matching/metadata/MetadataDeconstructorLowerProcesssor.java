/*
 * Replaces every {n:lower} placeholder for group n, matched in any letter case, with the group
 * value in lower case under the default locale. For example, ABC in group 2 turns {2:lower} into
 * abc.
 */
package arc.file.matching.metadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataDeconstructorLowerProcesssor implements ValueProcessor {
	private static final String PATTERN ="\\{%s:lower\\}";

	@Override
	public String process(String template, String source, int group, String value) throws Throwable {

		String argument;

		Pattern pattern = Pattern.compile(String.format(PATTERN, group), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(template);
		String output = template;

		while (matcher.find()) {
			argument = matcher.group(0);
			output = output.replace(argument, value.toLowerCase());
		}

		return output;
	}
}
