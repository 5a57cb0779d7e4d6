/*
 * Password kept as given; toCharArray returns the very array passed in.
 */
package arc.network.secure;

public class UnencryptedPassword implements Password {
	private char[] _pw;
	
	public UnencryptedPassword(final char[] pw) {
		_pw = pw;
	}

  @Override
  public char[] toCharArray() {
    return _pw;
  }

}
