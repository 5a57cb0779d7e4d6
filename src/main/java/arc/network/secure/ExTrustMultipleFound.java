/*
 * Unchecked error listing, through the collection's toString, the aliases of all certificates that
 * matched one lookup.
 */
package arc.network.secure;

import java.util.Collection;

public class ExTrustMultipleFound extends RuntimeException {

    public ExTrustMultipleFound(Collection<String> aliases) {
        super(String.format("Multiple X.509 certificates found with aliases '%s'.",aliases));
    }

}
