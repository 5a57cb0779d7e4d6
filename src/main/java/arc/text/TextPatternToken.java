package arc.text;

import java.util.regex.Pattern;

/**
 * Matches words that match a pattern (as a whole).
 */
public class TextPatternToken implements TextToken {

	private Pattern _p;

	public TextPatternToken(Pattern p) {
		_p = p;
	}

	@Override
	public boolean matches(String word) {
		return (_p.matcher(word).matches());
	}

}
