package arc.utils;

/**
 * Computes a final long checksum from a checksum value.
 * 
 *
 */
public interface CheckSumGenerator {

    /**
     * compute a 64 bit checksum, starting with the given checksum
     * 
     * @param csum, the starting checksum
     */
    public long compute(long csum) throws Throwable;
}
