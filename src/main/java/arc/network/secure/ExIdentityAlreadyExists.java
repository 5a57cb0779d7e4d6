/*
 * Unchecked error naming the alias of an entry that already holds a matching identity.
 */
package arc.network.secure;

public class ExIdentityAlreadyExists extends RuntimeException {
    public ExIdentityAlreadyExists(String id) {
        super(String.format("Entry with alias '%s' already contains matching identity.",id));
    }
}
