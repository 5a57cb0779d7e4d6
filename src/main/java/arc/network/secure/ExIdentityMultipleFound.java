/*
 * Unchecked error listing, through the collection's toString, the aliases of all identities that
 * matched one lookup.
 */
package arc.network.secure;

import java.util.Collection;

public class ExIdentityMultipleFound extends RuntimeException {

    public ExIdentityMultipleFound(Collection<String> ids) {
        super(String.format("Multiple X.509 identities found with aliases '%s'.",ids));
    }

}
