/*
 * Holds the outcome of a password check: whether it passed, the issues found and its strength; the
 * issues list is kept and returned as given, not copied.
 */
package arc.mf.client;

import java.util.List;

public class PasswordValidation {

	private boolean _valid;
	private List<String> _issues;
	private PasswordStrength _strength;
	
	protected PasswordValidation(
			boolean valid,
			List<String> issues,
			PasswordStrength strength) {
		
		_valid = valid;
		_issues = issues;
		_strength = strength;
	}
	
	public boolean valid() {
		
		return _valid;
	}
	
	
	public List<String> issues() {
		
		return _issues;
	}
	
	public PasswordStrength strength() {
		
		return _strength;
	}
}
