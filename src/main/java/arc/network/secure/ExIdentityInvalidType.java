/*
 * Unchecked error for an alias whose entry is not a secure identity entry. The message includes
 * the entry's runtime class.
 */
package arc.network.secure;

import java.security.KeyStore;

public class ExIdentityInvalidType extends RuntimeException {

    public ExIdentityInvalidType(String id, KeyStore.Entry entry) {
        super(String.format("Entry with alias '%s' is not a secure identity entry.  It is of type '%s'.",
                            id,
                            entry.getClass()));
    }

}
