/*
 * Password whose toCharArray returns one shared array, built once.
 */
package arc.network.secure;

public class UnusedPassword implements Password {
	private final static char[] password;
	
	static {
		password = new char[] { 'z' };
	}

  @Override
  public char[] toCharArray() {
    return password;
  }

}
