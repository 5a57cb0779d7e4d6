/*
 * Selects entries whose whole name matches a regular expression, so .*\.txt accepts "a/b.txt" but
 * txt does not.
 */
package arc.archive.filter;

import arc.archive.ArchiveInput;

import java.util.regex.Pattern;

public class PatternFilter implements Filter {

	private Pattern _pattern;

	public PatternFilter(String pattern) {

		_pattern = Pattern.compile(pattern);
	}

	public boolean matches(ArchiveInput.Entry e) {

		return _pattern.matcher(e.name()).matches();
	}

	public String toString() {

		return "PatternFilter: " + _pattern.toString();
	}
}
