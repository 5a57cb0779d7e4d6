/*
 * Holds a numeric strength score with its name, built only from this package or subclasses.
 */
package arc.mf.client;

/**
 * Password strength descriptor
 */
public class PasswordStrength {

	private int _score;
	private String _scoreName;
	
	protected PasswordStrength(
			int score,
			String name) {
		
		_score = score;
		_scoreName = name;
	}
	
	public int score() {
		
		return _score;
	}
	
	public String scoreName() {
		
		return _scoreName;
	}
}
