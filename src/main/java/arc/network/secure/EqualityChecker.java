package arc.network.secure;

/**
 * Provides a mechanism for determining the equality of two entities.
 */
public interface EqualityChecker<T> {
    /**
     * @return True if left and right are equal; False otherwise
     *
     * @param left The first entity
     * @param right The second entity
     */
    boolean equals(T left, T right);
}
