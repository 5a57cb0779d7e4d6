package arc.utils;

/**
 * Tests two objects for equality, in place of their own equals.
 */
public interface Equality<T> {

	boolean equals(T a, T b);

}
