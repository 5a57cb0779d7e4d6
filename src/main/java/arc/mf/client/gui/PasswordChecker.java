/*
 * Receives the new-password text after each edit in the dialog.
 */
package arc.mf.client.gui;

public interface PasswordChecker {

	void check(String pw);
}
