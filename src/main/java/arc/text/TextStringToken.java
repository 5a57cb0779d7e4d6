package arc.text;

/**
 * Matches a word exactly, ignoring case.
 */
public class TextStringToken implements TextToken {

	private String _s;

	public TextStringToken(String s) {
		_s = s;
	}

	@Override
	public boolean matches(String word) {
		return (_s.equalsIgnoreCase(word));
	}

}
