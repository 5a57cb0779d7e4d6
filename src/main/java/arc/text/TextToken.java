package arc.text;

/**
 * A token that words of text are matched against.
 */
public interface TextToken {

	boolean matches(String word);

}
