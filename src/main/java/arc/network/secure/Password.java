package arc.network.secure;

/**
 * A null Password is allowed. Callers then pass null to KeyStore load and store.
 */
public interface Password {
    /**
     * @return Password as char array
     */
    public char[] toCharArray();
}
