/*
 * Unchecked error naming the alias of an entry that already holds a matching certificate.
 */
package arc.network.secure;

public class ExTrustAlreadyExists extends RuntimeException {

    public ExTrustAlreadyExists(String id) {
        super(String.format("Entry with alias '%s' already contains matching certificate.",id));
    }

}
