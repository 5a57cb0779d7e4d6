/*
 * Checked exception that only carries a message string passed to Exception.
 */
package arc.identity.exception;

public class ExLoginIdentityRestore extends Exception {
    private static final long serialVersionUID = 7337169204101154255L;

    public ExLoginIdentityRestore(String message) {
        super (message);
    }
}
